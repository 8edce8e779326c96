package com.fenvevo.readerlib.pinplus.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    private Utils() {
    }

    /**
     * Pairs the two lists element by element, for example requests with their timeouts. A missing
     * second element is paired as null.
     */
    public static <A, B> List<Pair<A, B>> merge(List<A> first, List<B> second) {
        List<Pair<A, B>> result = new ArrayList<>(first.size());
        for (int i = 0; i < first.size(); i++) {
            B other = second != null && i < second.size() ? second.get(i) : null;
            result.add(new Pair<>(first.get(i), other));
        }
        return result;
    }
}
