/*
 * Moves a widget's position from where it stood at construction by a fixed delta, eased over a
 * duration after a delay. advance must be called repeatedly. When time runs out, it snaps to the
 * final position, fires the optional event and removes itself from ScreenManager.
 */
package unnamed;

public final class Tween
{
	public long startTime;
	public int durationMs;
	public int delayMs;
	public Widget target;
	public int effectId;
	public int startX;
	public int startY;
	public int deltaX;
	public int deltaY;

	public Tween( int delayMs, int durationMs, Widget target, int handlerId, int deltaX, int deltaY )
	{
		this.delayMs = delayMs;
		this.durationMs = durationMs;
		startTime = System.currentTimeMillis();
		this.target = target;
		effectId = handlerId;
		startX = this.target.bounds.x;
		startY = this.target.bounds.y;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}

	public final void advance()
	{
		int elapsedMs = 0;
		long elapsed = 0L;
		int eased = 0;
		elapsedMs = (int)( System.currentTimeMillis() - startTime ) - delayMs;

		// Because this check comes first, the division below only runs with durationMs of at least
		// 1.
		if ( elapsedMs > durationMs )
		{
			if ( effectId > 0 )
			{
				ScreenManager.instance.handleEvent( effectId );
			}

			ScreenManager.removeTween( this );
			target.bounds.x = (short)( startX + deltaX );
			target.bounds.y = (short)( startY + deltaY );
			return;
		}

		if ( elapsedMs > 0 )
		{
			// progress as a fixed-point fraction, eased, then applied to the deltas
			elapsed = ( (long)elapsedMs << 22 ) / durationMs;
			eased = MathUtil.ease( (int)elapsed );
			// The magnitude is shifted and the sign reapplied so that rounding is toward zero. For
			// example, -100000 becomes -1, not the -2 a plain shift gives.
			target.bounds.x = (short)( startX + ( ( eased * deltaX < 0 ) ? ( -( -( eased * deltaX ) >> 16 ) ) : ( ( eased * deltaX ) >> 16 ) ) );
			target.bounds.y = (short)( startY + ( ( eased * deltaY < 0 ) ? ( -( -( eased * deltaY ) >> 16 ) ) : ( ( eased * deltaY ) >> 16 ) ) );
		}
	}
}
