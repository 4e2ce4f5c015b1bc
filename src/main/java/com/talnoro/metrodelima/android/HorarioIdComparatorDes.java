/*
 * Orders schedule entries by descending station id, subtracting the first id from the second.
 */
package com.talnoro.metrodelima.android;

import java.util.Comparator;

public class HorarioIdComparatorDes implements Comparator<ClsHorario> {
    @Override
    public int compare(ClsHorario c1, ClsHorario c2)
    {
        return c2.getIdEstacion() - c1.getIdEstacion();
    }
}
