/*
 * Counts combinations of k from n, and enumerate sums the product of outcome values over every
 * k-sized combination of the given list.
 */
package ru.talvinex.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.api.model.line.Outcome;

/**
 * Перечисление всех сочетаний из n элементов по k
 */
public final class LSSystemBetEnumerator {
    /**
     * Shared across instances and keyed "n/k", so each pair is computed once.
     */
    private static Map<String, Long> CACHE = new HashMap<>();

    private List<Outcome> mItems;
    private int mN,
            mK;

    private float mSystemCoeffSum;

    /**
     * mN  — количество элементов
     * mK — размер сочетания
     * mX — текущие значения счётчиков (номера выбранных элементов)
     */
    private int[] mX = new int[101],
            // минимальные значения счётчиков
            mMin = new int[101],
            // максимальные значения счётчиков
            mMax = new int[101];

    public LSSystemBetEnumerator(List<Outcome> items, int k){
        mN = items.size();
        mItems = items;
        // размер сочетания
        mK = k;
        mSystemCoeffSum = 0;
    }

    /** Количество комбинаций из n по k; n ограничивается 20 */
    public static long countOfCombinationN(int n, int k){
        // With n at most 20 the running product, at most 20!, fits in a long; e.g. n=5, k=2 gives
        // 5·4=20, then 20/1/2=10. If k exceeds n a zero factor makes the result 0, and k of 0 or
        // less gives 1.
        if (n > 20) {
            n = 20;
            k = Math.min(k, 20);
        }

        String nK = String.format("%d/%d", n, k);
        long coefficientN = 1;
        if (CACHE.containsKey(nK))
            coefficientN = CACHE.get(nK);
        else {
            if (k > 0) {
                for (int i = 0; i <= k - 1; i++)
                    coefficientN = coefficientN * (n - i);
                for (int i = 1; i <= k; i++)
                    coefficientN = coefficientN / i;
            }
            CACHE.put(nK, coefficientN);
        }
        return coefficientN;
    }

    public float getSystemCoeffSum() {
        return mSystemCoeffSum;
    }

    public void enumerate(){
        // Init
        for(int systemK = 1; systemK <= mK; systemK++) {
            // mX[1..k] hold 1-based indices in decreasing order: mX[k] starts at 1 and may reach
            // n-k+1, while mX[1] starts at k and may reach n.
            mMax[systemK] = mN - systemK + 1;
            mMin[systemK] = mK - systemK + 1;
            mX[systemK] = mMin[systemK];
        }

        // Enumerate
        int systemEnum = 0;
        // Each pass uses the current indices, then bumps the lowest slot not yet at its maximum
        // and resets the slots below it to one above their neighbour. For n=3, k=2 this yields
        // (1,2), (1,3), (2,3); once all slots are at maximum, systemK exceeds k and the loop ends.
        for(int systemK = 0; systemK <= mK; systemEnum++) {
            List<Outcome> outcomeVector =  new ArrayList<>();
            for(int systemI = mK; systemI >= 1; systemI--) {
                outcomeVector.add(mItems.get(mX[systemI] - 1));
            }
            // Make bet
            systemBetEnumerator(outcomeVector);

            systemK = 1;

            // Find
            while(systemK <= mK && mX[systemK] == mMax[systemK])
                systemK++;
            if(systemK <= mK) {
                mX[systemK] = mX[systemK] + 1;
            }

            // Update
            for(int k = systemK - 1; k >= 1; k--) {
                mMin[k] = mX[k + 1] + 1;
                mX[k] = mMin[k];
            }
        }
    }

    /** Добавляет к сумме произведение коэффициентов одной комбинации */
    private void systemBetEnumerator(List<Outcome> outcomes){
        float systemCoeff = 1;
        for (Outcome outcome : outcomes) {
            systemCoeff *= Float.valueOf(outcome.getValue());
        }
        // The sum is reset only in the constructor, so calling enumerate twice adds the total
        // twice.
        mSystemCoeffSum += systemCoeff;
    }
}
