/*
 * Serves files over HTTP while the screen is open. onCreate shows the device's IPv4 address and
 * the server port as the address to type into a browser. It then starts a MicroServer on that same
 * port with two handlers, one for the resource list and one for downloads. onDestroy stops the
 * server, so the server lives exactly as long as this activity.
 */
package com.selrorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.selrorel.micro_server.DownloadResUriHandler;
import com.selrorel.micro_server.MicroServer;
import com.selrorel.micro_server.ResourcesListResUriHandler;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.Utils;

import java.io.IOException;

/**
 * Web share: while this screen is open, a browser on the same network gets the files in ShareList
 * from the address shown.
 */
public class WebTransferActivity extends Activity {
    private static final String TAG = "WebTransferActivity";

    private MicroServer mMicroServer;

    public static void intentTo(Context context) {
        Intent intent = new Intent(context, WebTransferActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_transfer);
        // The address shown and the server below must use the same port constant, or the browser
        // would reach nothing.
        String address = "http://" + Utils.getLocalIpAddressV4() + ":" + Constant.DEFAULT_MICRO_SERVER_PORT;
        TextView addressTv = (TextView) findViewById(R.id.tv_tip_2);
        addressTv.setText(getString(R.string.tip_web_transfer_second_tip, address));

        mMicroServer = new MicroServer(Constant.DEFAULT_MICRO_SERVER_PORT);
        mMicroServer.register(new ResourcesListResUriHandler());
        mMicroServer.register(new DownloadResUriHandler());
        try {
            mMicroServer.start();
        } catch (IOException e) {
            // A failed start is only logged, and the screen still shows the address.
            Log.e(TAG, "micro server start failed", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMicroServer.stop();
    }
}
