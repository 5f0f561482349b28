/*
 * Empty class: it has only a no-argument constructor, with no fields or behaviour.
 */
package com.dorbeno.j2me.game;

final class GameLogic {
    public GameLogic() {
        super();
    }
}
