/*
 * Tests the live coupon's rules on outcomes fetched from the server. @Before requests the live
 * line, waits for it, and walks type, topic and event to collect the first outcome of each event;
 * the tests add these to the shared live cart, which @After empties. One test checks duplicates,
 * restoring a saved coupon, outcomes absent from the feed and removal by id; the other checks the
 * system bet's combinations and win.
 */
package ru.talvinex;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The coupon's rules in LSCartManagerBase, on live outcomes from the server.
 */
public class CartTest extends TalvinexTestBase {
    /**
     * The live cart from the helper, shared between tests, so it is emptied after each one.
     */
    private final LSCartManagerBase mCart = LSCartManagerHelper.getCart(LSEventType.Live);
    /**
     * One outcome per live event, in feed order; the system test needs at least three.
     */
    private final List<Outcome> mFirstOutcomes = new ArrayList<>();

    @Before
    public void loadLive() throws Exception {
        final AtomicReference<Line> live = new AtomicReference<>();
        LSAppHelper.requestLive(new LineCallback() {
            @Override
            public void onComplete(Line aLine) {
                live.set(aLine);
            }

            @Override
            public void onError(String aMsg) {
            }
        });
        // Blocks until the callback delivers the line; an error leaves it waiting.
        waitUntil("the live feed", () -> live.get() != null);
        // The first outcome of each live event: no two of them exclude each other.
        for (Type type : live.get().getChildren()) {
            for (Topic topic : type.getChildren()) {
                for (Event event : topic.getChildren()) {
                    mFirstOutcomes.add(firstOutcome(event));
                }
            }
        }
    }

    @After
    public void emptyCart() {
        mCart.removeAll();
    }

    @Test
    public void keepsEachOutcomeOnceAndOnlyWhileTheFeedsHoldIt() throws Exception {
        final Outcome outcome = mFirstOutcomes.get(0);
        mCart.addToCart(outcome);
        // The second add of the same outcome is ignored.
        mCart.addToCart(outcome);
        assertEquals(1, mCart.getCartCount());
        assertTrue(mCart.isAddedToCart(outcome));

        // An app that reads its saved coupon after the first tap keeps that outcome once too.
        final LSCartManagerBase restarted = org.robolectric.util.ReflectionHelpers.callConstructor(ru.talvinex.cart.LSCartManager.class);
        restarted.addToCart(outcome);
        restarted.loadCartAndNotifyAboutRemovals(app());
        assertEquals(1, restarted.getCartCount());

        // nid "1" is not in the live feed, so the cart refuses it.
        final Outcome gone = new Outcome(new JSONObject().put("ttl", "Outcome").put("nid", "1").put("Value", "2.0"));
        mCart.addToCart(gone);
        assertFalse(mCart.isAddedToCart(gone));

        // A bare outcome with the same nid is enough to remove it.
        mCart.removeFromCart(new Outcome(new JSONObject().put("nid", outcome.getNid())));
        assertTrue(mCart.isCartEmpty());
    }

    @Test
    public void systemBetSplitsTheStakeOverEveryCombination() {
        final List<Outcome> three = mFirstOutcomes.subList(0, 3);
        for (Outcome outcome : three) {
            mCart.addToCart(outcome);
        }
        // Three outcomes give C(3,2) = 3 pairs.
        assertEquals(3, mCart.getSystemVariantForDimenstion(2));

        float pairs = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                // Sums the product of each pair's coefficients: for 1.5, 2 and 3 that is 3 + 4.5 +
                // 6 = 13.5.
                pairs += Float.valueOf(three.get(i).getValue()) * Float.valueOf(three.get(j).getValue());
            }
        }
        // A stake of 30 is split into 10 per pair, so the example wins 13.5 × 10 = 135.
        assertEquals(pairs * 30 / 3, mCart.getSystemPossibleWinForDimension(2, 30), 0.01);
        // A system of dimension 1 gives no win here.
        assertEquals(0, mCart.getSystemPossibleWinForDimension(1, 30), 0);
    }

    /**
     * Depth-first search for the first Outcome under a node; null when the subtree holds none.
     */
    private static Outcome firstOutcome(ru.talvinex.api.model.Ttl node) {
        if (node instanceof Outcome) {
            return (Outcome) node;
        }
        // Nodes without children are iterated as an empty list.
        for (ru.talvinex.api.model.Ttl child : node.hasChildren() ? node.getChildren() : new ArrayList<ru.talvinex.api.model.Ttl>()) {
            final Outcome outcome = firstOutcome(child);
            if (outcome != null) {
                return outcome;
            }
        }
        return null;
    }
}
