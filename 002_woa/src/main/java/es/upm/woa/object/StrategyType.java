package es.upm.woa.object;

/* Define the different unit strategies*/
public enum StrategyType {
	/**
	 * Constant order sets ordinal() and values() order, so reordering changes both.
	 */
	BobTheBuilderMode, ExploitationMode, DoraTheExplorerMode, CreateTownHallAndFarmAndStartFarming, ExploitResources
}
