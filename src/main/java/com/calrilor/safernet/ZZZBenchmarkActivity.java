/*
 * Sends a number of test requests through the remote endpoint, with the count typed by the user,
 * and shows running totals as "errors/successes/total". Each click parses the count, resets both
 * counters and then starts every request in one loop without waiting. Every response adds one to
 * success or err and rewrites the result text.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;

import java.lang.reflect.Type;

public class ZZZBenchmarkActivity extends AppCompatActivity {
    /**
     * Guards the two counters, which the response callbacks update.
     */
    private Object lock = new Object();

    @Bind(android.R.id.text1)
    TextView resultOkHttp;

    @Bind(android.R.id.edit)
    TextView count;

    private int err;

    private int success;

    private void resultErr(int cnt) {
        synchronized (lock) {
            err++;
        }

        // Reads the counters after leaving the lock, so the text shows whatever values are current
        // at that moment. For example, 2 failures and 5 successes out of 10 show as "2/5/10".
        resultOkHttp.setText(err + "/" + success + "/" + cnt);
    }

    private void resultSucc(int cnt) {
        synchronized (lock) {
            success++;
        }

        resultOkHttp.setText(err + "/" + success + "/" + cnt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zzzbenchmark);
        DepInjector.bind(this);
    }

    @OnClick(android.R.id.button1)
    void onBtnStartClicked() {
        // The field must hold an integer; other text starts nothing.
        int cnt;
        try {
            cnt = Integer.parseInt(count.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Reset before the loop starts. Responses still arriving from an earlier run will add to
        // the new counts.
        err = success = 0;
        resultOkHttp.setText("0/0/" + cnt);

        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        for (int i = 0; i < cnt; i++) {
            endpoint.testOkHttp(i, new IResponseHandler<String>() {
                @Override
                public void onSuccess(String s) {
                    resultSucc(cnt);
                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onFailure(int code, Throwable ex) {
                    Log.e("SSSS", "ERR", ex);
                    resultErr(cnt);
                }

                @Override
                public Parser<String> getParser() {
                    // Returns the raw response body unchanged, because only success or failure is
                    // counted.
                    return new Parser<String>() {
                        @Override
                        public String parse(String rawString, Type t) {
                            return rawString;
                        }
                    };
                }
            });
        }
    }
}
