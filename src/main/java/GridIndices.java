interface GridIndices {
	int INDEX_0 = GameConfig.getInstance().getPalette()[0] ,
	INDEX_1 = GameConfig.getInstance().getPalette()[1],
	INDEX_2 = GameConfig.getInstance().getPalette()[2],
	INDEX_3 = GameConfig.getInstance().getPalette()[3],
	INDEX_4 = GameConfig.getInstance().getPalette()[4],
	INDEX_5 = GameConfig.getInstance().getPalette()[5],
	INDEX_6 = GameConfig.getInstance().getPalette()[6],
	INDEX_7 = GameConfig.getInstance().getPalette()[7],
	INDEX_8 = GameConfig.getInstance().getPalette()[8];
}
