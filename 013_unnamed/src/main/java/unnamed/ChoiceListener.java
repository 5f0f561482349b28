/*
 * Callback pair: a choice on a screen, then its accepted or declined result.
 */
package unnamed;

public abstract interface ChoiceListener
{
	public abstract void onChoice(BaseScreen screen, Animator2 animator);

	public abstract void onResult(BaseScreen screen, boolean accepted);
}
