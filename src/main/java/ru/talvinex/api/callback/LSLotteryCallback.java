/*
 * Receives the list of lotteries when a request succeeds.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.lottery.Lottery;

public interface LSLotteryCallback extends LSErrorRequestCallback{

    void onSuccess(List<Lottery> lotteries);
}
