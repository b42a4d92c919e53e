/*
 * Sends the current velocity to a Handler in a loop. After each message it sleeps 10·√step ms and
 * moves the velocity 100 toward zero, until the sign flips or stop() is called. Example: 250 sends
 * 250, 150 and 50 with pauses of 10, 14 and 17 ms, then ends.
 */
package tuba.tools.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class FlingRunnable implements Runnable{

    private Handler mHandler;

    private float velocity;

    private volatile boolean stopped = false;
    /**
     * volatile so that a stop() call from another thread is seen by the loop.
     */
    private volatile boolean running = true;

    private int t = 2;

    public FlingRunnable(Handler handler, float velocity){
        mHandler = handler;
        this.velocity = velocity;
    }

    @Override
    public void run() {
        int step = 1;
        while(running){
            // Each message carries only a Bundle holding the "velocity" float.
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putFloat("velocity", velocity);
            msg.setData(data);
            mHandler.sendMessage(msg);
            // A positive start ends once the value drops below zero. Zero or a negative start ends
            // once the value rises above zero, so 0 sends a single message.
            if(velocity > 0){
                // An interrupt is only printed; the loop goes on until running is false.
                try {
                    Thread.sleep(Double.valueOf(10 * Math.sqrt(step)).longValue());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                velocity -= 100;
                if(velocity < 0) running = false;
            }else{
                try {
                    Thread.sleep(Double.valueOf(10 * Math.sqrt(step)).longValue());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                velocity += 100;
                if(velocity > 0) running = false;
            }
            step++;
        }
    }

    /**
     * running is checked only at the top of the loop, so at most one more message can follow this
     * call.
     */
    public void stop(){
        running = false;
        stopped = true;
    }
}
