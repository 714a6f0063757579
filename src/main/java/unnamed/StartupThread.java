package unnamed;

import hg.HG;

public final class StartupThread extends Thread
{
    public int kind;
    public int worldId;
    public int slot;
    public int progress;

    public StartupThread(final int kind, final int worldId, final int slot)
    {
        super();
        this.progress = 0;
        this.kind = kind;
        this.worldId = worldId;
        this.slot = slot;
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
                    Menu.loadGameConfig();
                    break;
                }
            }
            try
            {
                final int loadStage;
                if ((loadStage = HG.stateTransition(this.kind, this.worldId)) != -1)
                {
                    this.slot = loadStage;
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
            HG.handleAction(this.slot, this.worldId);
            HG.resumeGame();
            HG.clearStartupThread(null);
        }
        catch (final Throwable t2)
        {
        }
    }
}
