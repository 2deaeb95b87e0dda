/*
 * Sorts Winner records by their string amount, parsed as a float, so the largest amount comes
 * first.
 */
package com.obmedor.phirki.Utils;

import com.obmedor.phirki.persistence.Winner;

import java.util.Comparator;

public class WinnerAmountComparator implements Comparator<Winner> {
    // Orders winners by amount, highest first
    public int compare(Winner first, Winner second) {
        float first_amount = Float.parseFloat(first.getAmount());
        float second_amount = Float.parseFloat(second.getAmount());
        // With amounts 5 and 12 this returns 1, which puts 12 before 5.
        return (first_amount > second_amount) ? -1 : (first_amount == second_amount) ? 0 : 1;
    }
}
