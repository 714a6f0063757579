/*
 * Manages one MMAPI Player per sound, each described by an 11-int row of GameUtils.soundTable. The
 * constructor must run before any static method, because it sets the shared static table and sizes
 * players from it. createPlayer builds and prefetches a Player, startPlayer sets its volume and
 * starts it, and stopPlayer stops it and, unless row flag 0x2 is set, releases it. The state
 * column holds 0 after a start, 1 after a stop and 3 after muteAll. Every created Player reports
 * to this instance, which forwards end of media to GameUtils.finishSound.
 */
package unnamed;

import hg.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    // 11 entries per sound: [0] state, [1] flags, [2] format, [7] volume setting, [9] load mode
    private static int[] table = null;
    /**
     * players[i] pairs with the row starting at table[i * 11], so the array length is table.length
     * / 11.
     */
    private static Player[] players = null;

    public SoundPlayer()
    {
        table = GameUtils.soundTable;

        players = new Player[table.length / 11];
    }

    public final void createPlayer(final int i)
    {
        try
        {
            final int flags = table[i * 11 + 1];
            Player p = players[i];
            String s = null;
            // A flags value of -1 means the sound never gets a Player, and an existing Player is
            // reused. Format codes other than 1, 2, 4, 6 and 7 leave the content type null.
            if (p == null && flags != -1)
            {
                switch (table[i * 11 + 2])
                {
                    default:
                        break;
                    case 1:
                        s = "audio/midi";
                        break;
                    case 2:
                        s = "audio/amr";
                        break;
                    case 4:
                        s = "audio/mmf";
                        break;
                    case 6:
                        s = "audio/x-wav";
                        break;
                    case 7:
                        s = "audio/mpeg";
                        break;
                }
                p = Manager.createPlayer(GameUtils.openSoundStream(i), s);
                players[i] = p;
                if (p != null)
                {
                    // Failures in realize and prefetch are caught separately, so the listener is
                    // still attached and startPlayer can retry the prefetch later.
                    try
                    {
                        p.realize();
                    }
                    catch (final Throwable t)
                    {
                    }
                    try
                    {
                        p.prefetch();
                    }
                    catch (final Throwable t2)
                    {
                    }
                    p.addPlayerListener(this);
                }
            }
        }
        catch (final Throwable t3)
        {
            t3.printStackTrace();
        }
    }

    public static void startPlayer(final int i)
    {
        try
        {
            int n = 0;
            final Player p = players[i];
            if (p != null)
            {
                n = p.getState();
            }
            if (p == null)
            {
                return;
            }
            // Prefetch is called for every state except PREFETCHED and CLOSED.
            if (n != Player.PREFETCHED && n != Player.CLOSED)
            {
                p.prefetch();
            }
            n = 0;
            // Volume is applied only when column 7 is not -1. With flag bits 0x20 and 0x10 both
            // set, the larger of settings 4 and 5 wins (40 and 70 give 70); otherwise column 7
            // names the setting to use.
            if (table[i * 11 + 7] != -1)
            {
                if ((table[i * 11 + 1] & 0x20) != 0x0 && (table[i * 11 + 1] & 0x10) != 0x0)
                {
                    n = Math.max(HG.getSetting(4), HG.getSetting(5));
                }
                else
                {
                    n = HG.getSetting(table[i * 11 + 7]);
                }
                ((VolumeControl)p.getControl("VolumeControl")).setLevel(n);
            }
            p.start();
            table[i * 11] = 0;
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
        }
    }

    public final void stopPlayer(final int i)
    {
        try
        {
            final int n = i * 11;
            final Player p = players[i];
            // State 1 is written first, so the row counts as stopped even when there is no Player
            // or it is already closed.
            table[n] = 1;
            if (p == null || p.getState() == Player.CLOSED)
            {
                return;
            }
            if (p.getState() == Player.STARTED)
            {
                p.stop();
            }
            // Flag bit 0x2 keeps the stopped Player loaded for reuse. Without it, the listener is
            // detached, the Player is deallocated and closed, and the slot is cleared so that
            // createPlayer builds a fresh one.
            if ((table[n + 1] & 0x2) == 0x0)
            {
                try
                {
                    p.removePlayerListener(this);
                    if (p.getState() == Player.PREFETCHED)
                    {
                        p.deallocate();
                    }
                    if (p.getState() == Player.REALIZED || p.getState() == Player.UNREALIZED)
                    {
                        p.close();
                    }
                    players[i] = null;
                }
                catch (final Throwable t)
                {
                }
            }
        }
        catch (final Throwable t2)
        {
        }
    }

    public static void muteAll()
    {
        // Only sounds in state 0 are silenced. State 3 is written after the stop call, so
        // resumeAll sees exactly these sounds and replays them.
        for (int i = 0; i < GameUtils.soundCount; ++i)
        {
            if (table[i * 11] == 0)
            {
                ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(0);
                GameUtils.stopSoundInstance(i);
                table[i * 11] = 3;
            }
        }
    }

    public static void resumeAll()
    {
        for (int i = 0; i < GameUtils.soundCount; ++i)
        {
            if (table[i * 11] == 3)
            {
                GameUtils.tryPlaySound(i);
            }
        }
    }

    public final void playerUpdate(final Player player, final String s, final Object o)
    {
        try
        {
            int n = -1;
            // Finds the reporting Player's index by identity. Events from unknown players, and
            // every event other than END_OF_MEDIA, are ignored.
            for (int i = 0; i < GameUtils.soundCount; ++i)
            {
                if (players[i] == player)
                {
                    n = i;
                    break;
                }
            }
            if (n != -1)
            {
                if (s.equals(PlayerListener.END_OF_MEDIA))
                {
                    GameUtils.finishSound(n);
                }
            }
        }
        catch (final Throwable t)
        {
        }
    }

    public static void playSlot(final int n)
    {
        int i = 0;
        int found = -1;
        while (i < players.length)
        {
            // Looks for the first sound in state 0 that has flag bit 0x8. If one is found, only
            // its volume is refreshed and sound n is not played.
            if (table[i * 11] == 0 && (table[i * 11 + 1] & 0x8) != 0x0)
            {
                found = i;
                break;
            }
            ++i;
        }
        if (found != -1)
        {
            if (table[found * 11 + 7] != -1)
            {
                ((VolumeControl)players[found].getControl("VolumeControl")).setLevel(HG.getSetting(table[found * 11 + 7]));
            }
        }
        else
        {
            GameUtils.tryPlaySound(n);
        }
    }

    public final void refreshPlayers()
    {
        int i = 0;
        while (i < players.length)
        {
            // Column 9 controls whether a Player is kept: 0 closes and drops it, 1 creates it if
            // missing, and any other value leaves the slot untouched.
            if (table[i * 11 + 9] == 0)
            {
                if (players[i] != null)
                {
                    players[i].close();
                }
                players[i] = null;
            }
            else if (table[i * 11 + 9] == 1 && players[i] == null)
            {
                this.createPlayer(i);
            }
            ++i;
        }
    }

    public static void applySoundSettings()
    {
        // Nothing happens when setting 4 is 0 or below. Otherwise, if setting 1 or 3 equals 1 and
        // setting 2 does not, a playing flag-0x8 sound gets its volume refreshed and
        // GameUtils.playRandomSound runs; in every other case all sounds are stopped.
        if (HG.getSetting(4) > 0)
        {
            if ((HG.getSetting(1) == 1 || HG.getSetting(3) == 1) && HG.getSetting(2) != 1)
            {
                int i = 0;
                int n = -1;
                while (i < players.length)
                {
                    if (table[i * 11] == 0 && (table[i * 11 + 1] & 0x8) != 0x0)
                    {
                        n = i;
                        break;
                    }
                    ++i;
                }
                if (n != -1)
                {
                    if (table[n * 11 + 7] != -1)
                    {
                        ((VolumeControl)players[n].getControl("VolumeControl")).setLevel(HG.getSetting(table[n * 11 + 7]));
                    }
                }
                GameUtils.playRandomSound(GameUtils.getCurrentSound());
            }
            else
            {
                GameUtils.stopAllSounds();
            }
        }
    }
}
