package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/*
 * An item: its entry in the item table, its name and how many of it there are (one when made).
 */
public final class Item
{
	public int id;
	public int[] data;
	public String name;
	public short quantity = 1;

	// the inverse of HG.readItem
	public final void write(DataOutputStream out) throws IOException
	{
		out.writeInt(this.id);
		out.writeByte(this.quantity);
	}
}
