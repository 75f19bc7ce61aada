/*
 * Stand-in for the uni-app runtime's entry activity (io.dcloud.PandoraEntry, DCloud offline SDK, not served).
 * The real runtime loads the uni-app pages; this one only shows that it opened, with the action, data and
 * extras it was started with, so the shell's hand-over can be seen and tested.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.TreeSet;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(describe(getIntent()));
        setContentView(text);
    }

    static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("uni-app runtime opened");
        if (intent.getAction() != null) out.append("\naction: ").append(intent.getAction());
        if (intent.getData() != null) out.append("\ndata: ").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                out.append('\n').append(key).append(": ").append(extras.get(key));
            }
        }
        return out.toString();
    }
}
