/*
 * Checks WOAUtils on an 8-row, 6-column hex map with 1-based coordinates: the map listing printed
 * by main, the six neighbours of a cell, and how moves wrap past each edge.
 */
package es.upm.woa.agent.utils;

import es.upm.woa.object.MapInfo;
import es.upm.woa.object.Position;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WOAUtilsTest {

    @Test
    public void mainPrintsTheCellCoordinatesOfTheMap() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for a buffer and restored in finally, so a main that throws does
        // not leave later tests printing into it.
        System.setOut(new PrintStream(printed, true));
        try {
            WOAUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Row 0 holds x=1 with odd y, and row 7 holds x=8 with even y.
        assertTrue(printed.toString().contains("Row 0   [1,1][1,3][1,5]"));
        assertTrue(printed.toString().contains("Row 7   [8,2][8,4][8,6]"));
    }

    @Test
    public void hexMovesReachTheSixNeighbours() {
        String[] expected = {"2,4", "3,5", "5,5", "6,4", "5,3", "3,3"};
        for (int direction = 1; direction <= 6; direction++) {
            assertEquals("direction " + direction, expected[direction - 1], at(direction, 4, 4));
        }
    }

    @Test
    public void hexMovesWrapAroundEveryEdge() {
        // x runs 1 to 8 and y runs 1 to 6, and both wrap. Direction 1 takes x from 1 to -1, read
        // as 7. Direction 3 from (8,6) gives (9,7), read as (1,1).
        assertEquals("7,1", at(1, 1, 1));
        assertEquals("8,6", at(6, 1, 1));
        assertEquals("8,2", at(1, 2, 2));
        assertEquals("1,1", at(3, 8, 6));
        assertEquals("2,6", at(4, 8, 6));
    }

    private static String at(int direction, int x, int y) {
        // A fresh 8-by-6 map is built for each call, with only height and width set.
        MapInfo map = new MapInfo();
        map.setMapHeight(8);
        map.setMapWidth(6);
        Position position = WOAUtils.getNewPosition(map, direction, x, y);
        return position.getX() + "," + position.getY();
    }
}
