/*
 * Callback interface for two notifications from a Widget2 sender, one carrying a ClippedView.
 */
package unnamed;

public interface Listener {
	public void onItemChanged(Widget2 sender, ClippedView peer);
	public void onDismiss(Widget2 sender);
}
