/*
 * Simulated transfer task. It reports a schedule time one minute ahead and refuses a new start
 * while a run is in progress. Each run spends ten randomly timed steps printing progress.
 */
package syvolia;

import java.util.Date;
import java.util.Random;

import synero.ITransferingTask;

public class Transfer implements ITransferingTask {

    /**
     * Volatile so a thread calling getCanStartTransfer sees the value written by the thread
     * running execute.
     */
    private volatile boolean  transfering;

    public Transfer() {
        transfering = false;
    }

    public boolean getCanStartTransfer() {
        return !transfering;
    }

    public Date getScheduleTime() {
        // Just schedule for 1 minute time.
        return new Date(System.currentTimeMillis() + 60000);
    }

    public void run() {
        System.out.println("Starting transfer!");
        execute();
        System.out.println("Done transfer!");
    }

    public void execute() {
        transfering = true;
        try {
            Random r = new Random();
            int numSteps = 10;

            for (int i = 0; i < numSteps; i++) {
                System.out.println(System.currentTimeMillis() + ": "
                        + Thread.currentThread().getName() + " is performing data transfer...");
                // Each step sleeps 0, 300, 600, 900 or 1200 ms, so a run lasts up to 12 seconds;
                // the finally block clears the flag even after an interruption.
                long wait = (r.nextInt(5) * 300);

                Thread.sleep(wait);
            }
        } catch (InterruptedException ie) {
            System.out.println(toString() + " was interrupted.");
        } finally {
            transfering = false;
        }
    }
}
