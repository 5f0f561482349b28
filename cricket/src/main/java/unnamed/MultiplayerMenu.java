package unnamed;

import com.dorbeno.j2me.*;

/**
 * The two-player link menu under Game Select: host or join a match, then wait for the other
 * phone. Written from its callers in GameData; choosing an entry shows the wait screen and queues
 * GameData's command 8 (host) or 9 (join), which open the link (Storage).
 */
public final class MultiplayerMenu
{
	public static MenuScreen menu = new MenuScreen();
	public static Button menuItem = new Button(menu);
	public static TextBlock waitScreen = new TextBlock();
	
	private static Button title = new Button(false);
	private static Button hostItem = new Button(true);
	private static Button joinItem = new Button(true);
	
	public static void init()
	{
		menu.addItem(title);
		menu.addItem(hostItem);
		menu.addItem(joinItem);
	}
	
	public static void createLabels()
	{
		menuItem.target = new TextLabel(Canvas2.bodyFont, "MULTIPLAYER");
		title.target = new TextLabel(Canvas2.titleFont, "MULTIPLAYER");
		hostItem.target = new TextLabel(Canvas2.bodyFont, "HOST GAME");
		joinItem.target = new TextLabel(Canvas2.bodyFont, "JOIN GAME");
	}
	
	public static void select(Button item)
	{
		if (item != hostItem && item != joinItem) return;
		
		waitScreen.clear();
		waitScreen.alignFlags = 3;
		waitScreen.addText(Canvas2.bodyFont, item == hostItem ? "WAITING FOR\nTHE OTHER PLAYER" : "LOOKING FOR\nTHE OTHER PLAYER");
		GameData.instance.requestScreen(waitScreen);
		Canvas2.addTimer(item == hostItem ? 8 : 9, 500);
	}
}
