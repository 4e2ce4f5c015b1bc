package com.talnoro.metrodelima.android;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Applies the comparators in the given order. The first one that returns a nonzero result decides.
 */
public class HorarioChainedComparator implements Comparator<ClsHorario>
{
    //list of comparator objects for carrying out comparisons
    private List<Comparator<ClsHorario>> listComparators;

    //specify these as vararg so that user has the ability to specify as many as appropriate
    public HorarioChainedComparator(Comparator<ClsHorario>... comparators)
    {
        this.listComparators = Arrays.asList(comparators);
    }

    @Override
    public int compare(ClsHorario estacion1, ClsHorario estacion2)
    {
        for (Comparator<ClsHorario> comparator : listComparators)
        {
            int result = comparator.compare(estacion1, estacion2);
            if(result !=0)
            {
                return result;
            }
        }
        // Equal under every comparator, or no comparators given, counts as equal.
        return 0;
    }
}
