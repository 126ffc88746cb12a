package com.telmerel.bdx.BLE.RxCommands;

/**
 * NoOpMessage represents a message where nothing happens on receipt of the command.
 */
public class NoOpMessage extends RxMessage
{

    public NoOpMessage(String message)
    {
        super(message);
    }

    /**
     * Receipt alone matters here, because the constructor already sets ack_received.
     */
    @Override
    public void process() { }
}
