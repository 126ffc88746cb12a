package com.telmerel.bdx.BLE.RxCommands;

import java.util.Arrays;
import java.util.List;

/**
 * RxMessageFactory is responsible for building an RxMessage object based upon
 * a BLE message received from the BDX device.
 *
 * Incoming BLE messages are of the format :XX,arg2,arg3,... where :XX indicates the
 * command type to parse. The arguments contained within the message are associated
 * with a specific type of RxMessage, and are parsed accordingly.
 */
public class RxMessageFactory
{
    /**
     * Returns null for an unknown identifier, so callers must check. Construction alone sets
     * ack_received, even before process runs.
     */
    public static RxMessage buildRxCommand(String message)
    {
        String command = getCommandIdentifier(message);

        RxMessage retValue;

        switch (command)
        {
            case ":NA":
            case ":NAK":
                retValue = new NackMessage(message);
                break;
            case ":AK":
            case ":ACK":
            case ":TXT":
                retValue = new NoOpMessage(message);
                break;
            case ":MR":
                retValue = new RangeMessage(message);
                break;
            case ":EG":
                retValue = new EnvironmentGetMessage(message);
                break;
            case ":AB":
                retValue = new SolutionMessage(message);
                break;
            case ":WM":
                retValue = new WindMeterMessage(message);
                break;
            case ":TO":
                retValue = new TemperatureOverrideMessage(message);
                break;
            case ":E6PG":
                retValue = new Echo6ProfileMessage(message);
                break;
            default:
                retValue = null;
                break;
        }

        return retValue;
    }

    public static List<String> splitMessage(String message)
    {
        // String.split drops trailing empty strings, so ":AK,1,," yields two parts. The list from
        // Arrays.asList has a fixed size.
        return Arrays.asList(message.split(","));
    }

    private static String getCommandIdentifier(String message)
    {
        List<String> parts = splitMessage(message);
        // An empty string yields one empty part. A message of only commas yields no parts, and
        // get(0) throws IndexOutOfBoundsException.
        return parts.get(0);
    }
}
