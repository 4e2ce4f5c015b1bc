/*
 * Orders schedule entries by ascending station id, returning the difference of the two ids.
 */
package com.talnoro.metrodelima.android;

import java.util.Comparator;

public class HorarioIdComparatorAsc implements Comparator<ClsHorario> {
    @Override
    public int compare(ClsHorario c1, ClsHorario c2)
    {
        return c1.getIdEstacion() - c2.getIdEstacion();
    }
}
