/*
 * Plays a fixed vibration pattern through the system Vibrator, repeating from the given index, or
 * once when it is -1.
 */
package com.meltatec.children.add;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {


    //震动设备，第二个参数表示重复震动的起始位置
    public static void VibratorControl(Context context,int position){

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        //第一个参数为震动的时间是交替震动间隔
        vibrator.vibrate(new long[] {500, 1000, 500, 1000}, position);


    }

}
