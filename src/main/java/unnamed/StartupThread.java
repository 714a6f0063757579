/*
 * Runs a loading sequence on its own thread. Kind 0 first makes a set of extra loading calls;
 * then, for any kind, a result from HG.stateTransition other than -1 replaces action, the shared
 * loaders run, and action is dispatched with argument.
 */
package unnamed;

import hg.HG;

public final class StartupThread extends Thread
{
    public int kind;
    public int argument;
    public int action;
    /**
     * Stays 0 during all loading and becomes 100 only after the last load step, just before the
     * 200 ms pause and the action dispatch.
     */
    public int progress;

    public StartupThread(final int kind, final int argument, final int action)
    {
        super();
        this.progress = 0;
        this.kind = kind;
        this.argument = argument;
        this.action = action;
    }

    @Override
    public final void run()
    {
        try
        {
            switch (this.kind)
            {
                case 0:
                {
                    HG.remapKeyBindings();
                    GameUtils.loadLanguage();
                    GameUtils.loadSpriteFile("/gt");
                    GameUtils.loadSpriteFile("/c");
                    GameUtils.loadSpriteFile("/f");
                    GameUtils.loadSoundTable();
                    GameUtils.loadSoundPlayer();
                    Menu.loadMoreGames();
                    break;
                }
            }
            // A failure here is swallowed and the original action is kept; a Throwable anywhere
            // else silently ends run at that step.
            try
            {
                final int next;
                if ((next = HG.stateTransition(this.kind, this.argument)) != -1)
                {
                    this.action = next;
                }
            }
            catch (final Throwable t)
            {
            }
            GameUtils.loadSpriteImages(true);
            GameUtils.flushPlayer();
            Menu.loadMenuTable();
            GameUtils.refreshLanguages();
            HG.finishLoading(this.kind);
            System.gc();
            this.progress = 100;
            HG.sleepMs(200L);
            HG.handleAction(this.action, this.argument);
            HG.resumeGame();
            HG.clearStartupThread(null);
        }
        catch (final Throwable t2)
        {
        }
    }
}
