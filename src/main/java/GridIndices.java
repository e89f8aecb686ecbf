/**
 * Reads nine key codes, by array positions 0 through 8 of the GameConfig key codes, into constants
 * once when the interface is first initialized.
 */
interface GridIndices {
	int KEY_UP = GameConfig.getInstance().getKeyCodes()[0] ,
	KEY_DOWN = GameConfig.getInstance().getKeyCodes()[1],
	KEY_LEFT = GameConfig.getInstance().getKeyCodes()[2],
	KEY_RIGHT = GameConfig.getInstance().getKeyCodes()[3],
	KEY_FIRE = GameConfig.getInstance().getKeyCodes()[4],
	KEY_SOFT_LEFT = GameConfig.getInstance().getKeyCodes()[5],
	KEY_SOFT_RIGHT = GameConfig.getInstance().getKeyCodes()[6],
	KEY_SPARE_1 = GameConfig.getInstance().getKeyCodes()[7],
	KEY_SPARE_2 = GameConfig.getInstance().getKeyCodes()[8];
}
