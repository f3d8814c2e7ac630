/*
 * Holds print jobs in one process-wide first-in, first-out queue that callers and print workers
 * share across threads.
 */
package cn.talnenix.waybill.util.print;

import android.util.Log;

import cn.talnenix.waybill.model.BillModel;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Desc:打印任务队列
 */
public class TaskQueue {

    private Queue<BillModel> queue = new ConcurrentLinkedQueue<>();
    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates the instance only once, even across threads.
     */
    private static class TaskQueueHolder{
        private static final TaskQueue INSTANCE = new TaskQueue();
    }
    private TaskQueue(){}

    public static TaskQueue getInstance() {
        return TaskQueueHolder.INSTANCE;
    }

    /**
     * Null models are dropped without any notice.
     */
    public void add(BillModel print) {
        if (print != null) {
            queue.add(print);
            Log.d("BlueToothPrinter", "added  queue size " + queue.size());
        }
   }

   /**
    * Returns null when the queue is empty, which the print workers take as the signal to stop.
    */
   public BillModel pop() {
       Log.d("BlueToothPrinter", "poping  queue " + queue.size());
       return queue.poll();
   }

   public void clear() {
       if(queue!=null){
           queue.clear();
       }
   }
}
