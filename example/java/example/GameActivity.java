/*
 * Shows the SDK's start-up in a single TextView. onCreate first puts up a "starting" text, then
 * builds an OperateConfig, hands it to the OperateCenter singleton and calls init. Each listener
 * callback overwrites that text through show. The text is the only state kept, and RunExample
 * polls it to learn when the SDK has answered.
 */
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

/**
 * A game's part: it builds its config, starts the SDK and shows what the SDK told it.
 */
public class GameActivity extends Activity {
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("starting the SDK...");
        setContentView(status);

        // The config goes in through setConfig before init is called, so init runs with this game
        // key, sensor landscape orientation and debug on.
        OperateConfig config = new OperateConfig.Builder()
                .setGameKey("example-game")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setDebugEnabled(true)
                .build();
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(config);
        center.init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                show("onInitFinished(" + isLogin + ", " + userInfo + ")");
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                show("onUserAccountLogout(" + fromUserCenter + ")");
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
                show("onSwitchUserAccountFinished(" + fromUserCenter + ", " + userInfo + ")");
            }
        });
    }

    /**
     * Replaces the whole text, so only the latest callback stays on screen.
     */
    private void show(String what) {
        status.setText("SDK reported: " + what);
    }
}
