/*
 * Binds one impression URL to a sender so the send can be queued as a Runnable, for example on
 * ImpressionSender's executor.
 */
package com.caltavia.ttplugins.promotion;

/**
 * Sends one impression.
 */
public class ImpressionTask implements Runnable {
    private final ImpressionSender sender;
    private final String url;

    public ImpressionTask(ImpressionSender sender, String url) {
        this.sender = sender;
        this.url = url;
    }

    @Override
    public void run() {
        sender.send(url);
    }
}
