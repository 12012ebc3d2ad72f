/*
 * A single consumer thread draining an unbounded queue: any thread may call queueCommand, and run
 * blocks in take until a command arrives.
 */
package co.brivalix.sdkthread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SDK's background thread: runs the queued commands one at a time, in the order queued. A
 * command that throws is printed and the next one runs.
 */
public class SdkThread extends Thread {
    private final BlockingQueue<SDKThreadCommand> commands = new LinkedBlockingQueue<>();

    public SdkThread() {
        super("BrivalixSDK");
        // A daemon thread, so a waiting SDK thread never keeps the process alive.
        setDaemon(true);
    }

    public void queueCommand(SDKThreadCommand command) {
        commands.add(command);
    }

    @Override
    public void run() {
        while (true) {
            SDKThreadCommand command;
            try {
                command = commands.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                command.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
