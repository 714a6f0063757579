package unnamed;

import game.HG;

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
                    HG.decodeTable();
                    GameUtils.loadLanguage();
                    GameUtils.loadResource("/gt");
                    GameUtils.loadResource("/c");
                    GameUtils.loadResource("/f");
                    GameUtils.loadSoundTable();
                    GameUtils.loadSoundPlayer();
                    Menu.loadGameConfig();
                    break;
                }
            }
            try
            {
                final int loadStage;
                if ((loadStage = HG.loadStage(this.kind, this.worldId)) != -1)
                {
                    this.slot = loadStage;
                }
            }
            catch (final Throwable t)
            {
            }
            GameUtils.setReady(true);
            GameUtils.flushPlayer();
            Menu.flushMenus();
            GameUtils.refreshLanguages();
            HG.updateMenu(this.kind);
            System.gc();
            this.progress = 100;
            HG.delay(200L);
            HG.handleAction(this.slot, this.worldId);
            HG.resumeGame();
            HG.setStartupThread(null);
        }
        catch (final Throwable t2)
        {
        }
    }
}
