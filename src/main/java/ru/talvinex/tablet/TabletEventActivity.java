/*
 * Tablet screen for a single event: it hosts an EventFragment built from the launching intent's
 * extras and adds the sliding menu, basket panel and toolbar. The event type travels as an enum
 * ordinal extra; onResume starts the Line, Live or Vfl update service and onPause sends that
 * service's finish broadcast. It also answers the fragment's calendar permission requests by
 * adding the event once access is granted.
 */
package ru.talvinex.tablet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;

import ru.talvinex.R;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.controller.updateservice.LSLineService;
import ru.talvinex.controller.updateservice.LSLiveService;
import ru.talvinex.controller.updateservice.LSVflService;
import ru.talvinex.helper.LSBasketDialogManager;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.OnRequestPermission;
import ru.talvinex.ui.base.BaseSlidingActivity;
import ru.talvinex.ui.event.EventFragment;

import rx.functions.Action1;

public class TabletEventActivity extends BaseSlidingActivity implements OnRequestPermission {

    /**
     * The bundle from EventFragment.getBundle becomes the activity extras and is later passed on
     * to the fragment; the ordinal is added as its own extra, which onCreate turns back into
     * mEventType.
     */
    public static void startEventActivity(Activity aActivity, Event aEvent, LSEventType aType) {
        Intent intent = new Intent(aActivity, TabletEventActivity.class);
        intent.putExtras(EventFragment.getBundle(aEvent, aType, true));
        intent.putExtra("arg_ordinal", aType.ordinal());
        aActivity.startActivity(intent);
    }

    /**
     * Restored from the intent in onCreate; onResume and onPause both switch on it.
     */
    private LSEventType mEventType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet_event);
        attachSlidingMenu();

        LSBasketDialogManager mBasket = new LSBasketDialogManager(this, findViewById(R.id.bottom_container));
        setBasketDialogManager(mBasket);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.event_title);
        setSupportActionBar(toolbar);

        Intent args = getIntent();

        if (args != null) {
            // A missing extra gives -1, which is passed to fromOrdinal as is.
            mEventType = LSEventType.fromOrdinal(args.getIntExtra("arg_ordinal", -1));

            // The fragment is added only on a fresh start; after recreation the fragment manager
            // restores it, and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.tablet_content, EventFragment.newInstance(args.getExtras()))
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts the service that the matching case in onPause asks to finish.
        switch (mEventType) {
            case Line:
                startService(new Intent(this, LSLineService.class));
                break;
            case Live:
                startService(new Intent(this, LSLiveService.class));
                break;
            case Vfl:
                startService(new Intent(this, LSVflService.class));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        switch (mEventType) {
            case Line:
                // Line and Live finish requests go out as global broadcasts.
                sendBroadcast(new Intent("ru.talvinex.lslineservice.service.finish"));
                break;
            case Live:
                sendBroadcast(new Intent("ru.talvinex.lsliveservice.service.finish"));
                break;
            case Vfl:
                // The VFL service listens through LocalBroadcastManager only.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.talvinex.lsvflservice.service.finish"));
                break;
        }
    }

    @Override
    public void onRequestCalendarPermission(final Event aEvent) {
        // Asks for calendar write access at runtime; the event is added only when access is
        // granted, otherwise a long toast tells the user.
        new RxPermissions(this).request(Manifest.permission.WRITE_CALENDAR)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aGranted) {
                        if (aGranted) {
                            LSCalendarHelper.getInstance().addToCalendar(aEvent, TabletEventActivity.this);
                        } else {
                            Toast.makeText(TabletEventActivity.this, getResources().getString(R.string.user_cancelled),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
