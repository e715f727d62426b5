/*
 * Binds a room identifier to a click callback as a no-argument function.
 */
package pl.valviria.app

class RoomClickAction(
    private val onRoomClick: (String) -> Unit,
    private val roomTarget: String
) : () -> Unit {
    override fun invoke() {
        onRoomClick(roomTarget)
    }
}
