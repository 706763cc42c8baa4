/*
 * Starts the exclusive agent through OperateManager.initSdk on top of StartSupport, with the
 * server config's realNameRequired flag on or off. It checks what the agent's listener hears and
 * what the manager reports afterwards. start calls initSdk twice to show that only the first
 * listener is used. It then waits until UserEventReporter is initialised.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The exclusive agent's start through OperateManager, with and without real-name required.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateManagerTest extends StartSupport {
    private final OperateManager manager = OperateManager.getInstance();

    /**
     * The manager keeps static AtomicBoolean flags, so they are cleared by reflection before each
     * test; otherwise a test would find the previous test's start already marked as done.
     */
    @Before
    public void resetManager() throws Exception {
        for (String name : new String[]{"initStarted", "checkStarted", "enabled"}) {
            Field f = OperateManager.class.getDeclaredField(name);
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(false);
        }
    }

    private ExclusiveAgent.OnInitGlobalListener agentListener(final String name) {
        return new ExclusiveAgent.OnInitGlobalListener() {
            @Override
            public void onInitFinished() {
                told.add(name + ":init");
            }

            @Override
            public void onActivationState(int code, String message) {
                told.add(name + ":" + code + ":" + message);
            }
        };
    }

    /**
     * The override puts realNameRequired into the dujia section of the config the server returns.
     */
    private void start(boolean realNameRequired) throws Exception {
        server.state.put("config.override", new JSONObject()
                .put("dujia", new JSONObject().put("realNameRequired", realNameRequired)));
        OperateConfig config = new OperateConfig.Builder().setGameKey("g1").build();

        manager.initSdk(game, config, agentListener("first"));
        // The second call, with its own listener, comes while the first is running; the expected
        // told list contains only first.
        manager.initSdk(game, config, agentListener("second"));
        savedUser("42", "alice");
        gameCenterAnswers("42", 3);
        waitFor("the end of start-up", new Cond() {
            @Override
            public boolean holds() {
                return UserEventReporter.isInitialized();
            }
        });
    }

    @Test
    public void withRealNameRequiredTheAgentGetsTheActivation() throws Exception {
        start(true);

        awaitTold();
        // The activation state arrives after onInitFinished, so the test waits for both entries.
        waitFor("the activation state", new Cond() {
            @Override
            public boolean holds() {
                return told.size() == 2;
            }
        });
        assertEquals("[first:init, first:403:not activated]", told.toString());
        assertTrue(manager.isAccountBound());
        assertTrue(manager.isLoginReady());
    }

    @Test
    public void withoutRealNameTheAgentIsNotToldAndAnswersNo() throws Exception {
        start(false);

        // Without real-name, neither listener method fires and every readiness check answers
        // false.
        assertTrue(told.isEmpty());
        assertFalse(manager.isAccountBound());
        assertFalse(manager.isPaymentReady());
        assertFalse(manager.isLoginReady());
        assertFalse(manager.isExitReady());
        assertFalse(manager.isOperateReady());
    }
}
