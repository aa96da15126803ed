/*
 * Exercises Tribe's bookkeeping: resource gains capped by storage capacity, refunds for buildings
 * and units, and the weighted score.
 */
package es.upm.woa.object;

import es.upm.woa.agent.utils.BuildingType;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

public class TribeTest {

    @Test
    public void gainsAreStoredUpToTheCapacity() {
        Tribe tribe = new Tribe();
        tribe.setStorageCapacity(100);
        tribe.setFood(90);
        tribe.setGold(95);
        tribe.setStone(100);
        // Each add returns what was actually stored. Food goes from 90 to 100, so only 10 of the
        // 20 count. Stone is already full and takes 0. Wood starts at 0 and takes all 10.
        assertEquals(10, tribe.addFood(20));
        assertEquals(5, tribe.addGold(10));
        assertEquals(0, tribe.addStone(10));
        assertEquals(10, tribe.addWood(10));
        assertEquals("Food :100 Gold :100 Stone :100 Wood :10", tribe.getCurrentResources());
    }

    @Test
    public void refundsGiveBackWhatEachRequestCost() {
        Tribe tribe = new Tribe();
        tribe.payForATownHall();
        // A payment followed by its refund leaves every resource at 0.
        tribe.refundResourcesForABuilding(BuildingType.TOWN_HALL);
        tribe.payForAUnit();
        tribe.refundResourcesForAUnit();
        assertEquals("Food :0 Gold :0 Stone :0 Wood :0", tribe.getCurrentResources());
        // A refund with no payment simply adds the cost. A store gives 50 gold, 50 stone and 50
        // wood; a farm then adds 100 gold, 25 stone and 25 wood.
        tribe.refundResourcesForABuilding(BuildingType.STORE);
        assertEquals("Food :0 Gold :50 Stone :50 Wood :50", tribe.getCurrentResources());
        tribe.refundResourcesForABuilding(BuildingType.FARM);
        assertEquals("Food :0 Gold :150 Stone :75 Wood :75", tribe.getCurrentResources());
    }

    @Test
    public void scoreWeighsCellsBuildingsUnitsAndResources() {
        Tribe tribe = new Tribe();
        tribe.setListOfUnits(new ArrayList<>());
        tribe.getListOfUnits().add(new Unit());
        // The one known cell is null, so only the count of known cells can enter the score.
        tribe.getListOfKnownCells().add(null);
        tribe.setCitiesOwned(1);
        tribe.setStoresOwned(1);
        tribe.setFarmsOwned(1);
        tribe.setGold(10);
        tribe.setStone(10);
        tribe.setWood(10);
        tribe.setFood(10);
        // The nine terms, one for each quantity set above, sum to 1730.
        assertEquals(100 + 500 + 250 + 300 + 400 + 100 + 20 + 10 + 50, tribe.getScore());
    }
}
