/*
 * Splits its area into a Dialog and an 8-pixel ScrollBar strip on the right, keeping the bar's
 * range, page size and offset in step with the dialog.
 */
package unnamed;

public final class ScreenLayout extends LinearLayout
{
	public Dialog header;
	public ScrollBar footer;

	public ScreenLayout()
	{
		super(1);
		this.header = new Dialog();
		this.footer = new ScrollBar(2);
		super.add(this.header, GameScreen.width - 8);
		super.add(this.footer, 8);
		this.footer.bounds.width = 8;
		this.footer.pageSize = GameScreen.height;
	}

	public final void init() {
		this.header.bounds.width = (short) ((int) (this.bounds.width - 8));
		this.header.bounds.height = this.bounds.height;
		this.footer.bounds.x = (short) ((int) (this.bounds.width - 8));
		this.footer.bounds.width = 8;
		// header.init must run before contentArea is read for the range.
		super.init();
		this.header.init();
		this.footer.range = this.header.contentArea.height;
		this.footer.pageSize = this.bounds.height;
	}

	public final void onShow() { super.onShow();
		this.footer.setOffset(-this.header.offset);
	}

	public final void update() { super.update();
		this.footer.setOffset(-this.header.offset);
	}
}
