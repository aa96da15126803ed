package es.upm.woa.group3.agent;

import es.upm.woa.Probe;

/**
 * The unit class of team 3, which the world loads by group number: a Probe that the tests drive.
 */
public class AgUnit extends Probe {
}
