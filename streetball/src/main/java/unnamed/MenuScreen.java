/*
 * Page with a scrollable Panel beside a 7-pixel scroll bar on the right edge. layout sizes the
 * panel to the whole page, sets the bar's total to the panel's content height and sets its visible
 * amount to the page height. handleInput and start then copy the negated panel scrollY into the
 * bar position.
 */
package unnamed;

public final class MenuScreen extends Page
{
	public Panel menuPanel;
	public ProgressBar scrollBar;

	public MenuScreen()
	{
		super(1);
		menuPanel = new Panel();
		scrollBar = new ProgressBar(2);
		super.add(menuPanel, Screen2.screenWidth - 7);
		super.add(scrollBar, 7);
		((ProgressBar)scrollBar).bounds.width = 7;
		scrollBar.amount = Screen2.screenHeight;
	}

	public final void layout()
	{
		((Panel)menuPanel).bounds.width = bounds.width;
		((Panel)menuPanel).bounds.height = bounds.height;
		((ProgressBar)scrollBar).bounds.x = (short)(bounds.width - 7);
		((ProgressBar)scrollBar).bounds.width = 7;
		super.layout();
		menuPanel.layout();
		scrollBar.total = menuPanel.content.height;
		scrollBar.amount = bounds.height;
	}

	public final void handleInput()
	{
		super.handleInput();
		scrollBar.setPosition(-menuPanel.scrollY);
	}

	public final void start()
	{
		super.start();
		scrollBar.setPosition(-menuPanel.scrollY);
	}
}
