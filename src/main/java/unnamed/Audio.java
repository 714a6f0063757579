package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Audio
{
	public static DataInputStream open(byte[] data)
	{
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
