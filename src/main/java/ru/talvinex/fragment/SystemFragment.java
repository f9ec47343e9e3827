/*
 * Drives the system-bet screen of the basket. The user picks a combination size from a grid of
 * variants, then enters either the total stake or the stake per variant, and the enabled cart
 * outcomes are sent as one system bet, paid from the account balance or as a freebet backed by a
 * lottery ticket. Line-update broadcasts and grid selections arrive as messages on mHandler: an
 * update rebuilds the variant list through updateFragment, and a selection sets the chosen size.
 * Both paths end in textValueChanged, which keeps the two stake fields in step, shows the possible
 * win on the button and decides whether the button is enabled. The text watchers share two editing
 * flags with textValueChanged, so a programmatic setText does not write back into the field that
 * is changing. onClick checks login, balance and the stake limits before completeBet sends the
 * order.
 */
package ru.talvinex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.SystemVariantAdapter;
import ru.talvinex.api.callback.LSOrderBatchCallback;
import ru.talvinex.api.callback.LSRequestCallback;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.model.bet.BetAmount;
import ru.talvinex.api.model.bet.BetTypes;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.common.LSSystemBetEnumerator;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFormatterHelper;
import ru.talvinex.helper.LSPluralsHelper;
import ru.talvinex.helper.LoginErrorHelper;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBasketView;
import ru.talvinex.utils.Pair;

import rx.functions.Action1;

public class SystemFragment extends BasketTypeFragmentBase implements View.OnClickListener, LSBasketView.OnTabClickListener {

	/**
	 * The event type is stored as its ordinal, so it maps back to a constant by position in
	 * LSEventType; reordering that enum changes which type a stored argument stands for.
	 */
	public static SystemFragment newFragment(LSEventType aEventType) {

		Bundle bundle = new Bundle();
		bundle.putInt("arg_basket_type", aEventType.ordinal());

		SystemFragment fragment = new SystemFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	private int mSelectedDimention = -1; // N в сочетании из М по N
	/**
	 * Limits for the total stake, checked in onClick for cash bets only. mMin comes from the cart
	 * for the selected size and mMax from the cart's overall min/max pair; both stay 0 until
	 * updateTotalWin finds data for them.
	 */
	private float
        mMin = 0,
        mMax = 0;

	/**
	 * Posted by mReceiver when a line update is broadcast, so the rebuild runs on the handler and
	 * not inside the receiver.
	 */
	private static final int MSG_UPDATE_OUTCOME = 0x1002;
	private GridView mGridView;
	private SystemVariantAdapter mAdapter;
	private LSBasketView mBasketView;
	/**
	 * Number of enabled outcomes seen by the last updateFragment. It starts at 0, so the first
	 * update with a non-empty cart always resets the selection and builds the variant list.
	 */
	private int mLastOutcomeEnabledCount;

	private TextView mSummaDescView;
	private Button mSystemBtn;
	private EditText mSystemSummaEdit;
	/**
	 * The fake views show the field's number with digit grouping next to the raw text being
	 * edited.
	 */
	private TextView mSystemSummaEditFakeView;
	private EditText mVarSummaEdit;
	private TextView mVarSummaEditFakeView;
    private TextView mVarSummaDescView;
	private TextView mWarningView;

	private ProgressDialog mProgress;

	public static final String ARG_INDEX = "index";
	/**
	 * Handled by the handler that is passed to SystemVariantAdapter. The message data must hold
	 * ARG_INDEX, the variant's position, where position 0 means combinations of two.
	 */
	public static final int MSG_VARIANT_SELECTED = 0x1003;

	/**
	 * mIsFreeBet switches the stake source from the edit fields to the lottery ticket amount, and
	 * the sending path from send to sendLottery. mShowFreebet is set to false in onCreateView,
	 * which hides the tab and skips setting the min/max text on the basket view.
	 */
	private boolean mIsFreeBet = false;
	private boolean mShowFreebet = false;
	/**
	 * Lets onPause unregister only a receiver that onResume actually registered.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * Only on phones, and only when hosted by MainActivity, the drawer toggle is turned off and
	 * the action bar shows the bet title. Tablets keep their action bar as it is.
	 */
	@Override
	public void onAttach(Context aContext) {
		super.onAttach(aContext);

		if (aContext instanceof MainActivity) {
			if (!LSApplication.getInstance().isTablet()) {
				MainActivity activity = (MainActivity) aContext;
				activity.setDrawerToggleEnabled(false);
				ActionBar bar = activity.getSupportActionBar();
				if (bar != null) {
					bar.setDisplayShowTitleEnabled(true);
					bar.setTitle(R.string.bet_title);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState) {
		// Only looks the views up. Listeners are attached in onViewCreated, which relies on every
		// one of these fields being set here.
		View view = aInflater.inflate(R.layout.layout_bet_system, aContainer, false);

		if (view != null) {
			mSystemBtn = (Button)view.findViewById(R.id.bet_btn);

			mShowFreebet = false;

			mBasketView = (LSBasketView) view.findViewById(R.id.basketContainer);
			mBasketView.setScoreContent(R.layout.view_basket_system);
			mBasketView.setTabVisibility(mShowFreebet);
			mBasketView.setOnTabClickListener(this);

			mGridView = (GridView) view.findViewById(R.id.systemGridView);
			mSummaDescView = (TextView) view.findViewById(R.id.systemSummaDescView);
			mSystemSummaEdit = (EditText) view.findViewById(R.id.systemSummaEdit);
			mSystemSummaEditFakeView = (TextView) view.findViewById(R.id.systemSummaEditFakeView);
			mVarSummaDescView = (TextView) view.findViewById(R.id.systemVarSummaDescView);
			mVarSummaEdit = (EditText) view.findViewById(R.id.systemVarSummaEdit);
			mVarSummaEditFakeView = (TextView) view.findViewById(R.id.systemVarSummaEditFakeView);

			mWarningView = (TextView) view.findViewById(R.id.warningMillionView);
			// Lets the user follow links inside the large-win warning text.
			mWarningView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title counts every outcome in the cart, including disabled ones, while the rest of
		// the screen counts only enabled outcomes.
		int quantity = mCart.getCartCount();
		final TextView titleView = (TextView)view.findViewById(R.id.systemTitle);
		titleView.setText(LSPluralsHelper.getQuantityString(R.array.basket_system_quantity, quantity));

		mSystemBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));

		// Watcher for the total stake. The editing flag is true from beforeTextChanged to
		// afterTextChanged, so textValueChanged, called in between, does not write back into this
		// field.
		mSystemSummaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                mBetFieldManuallyEditing = true;
            }

			@Override
			public void onTextChanged(@NonNull CharSequence s, int i, int i1, int i2) {
				// Zero or empty text clears both fake views and disables the button. The sibling
				// field is cleared only when this field has focus, which means the user made the
				// change. Non-zero text is acted on only while focused, so text that
				// textValueChanged sets here does not start another round.
				if (!"0".equals(s.toString()) && !TextUtils.isEmpty(s)) {
					if(mSystemSummaEdit.hasFocus()) {
						mSystemSummaEditFakeView.setText(LSFormatterHelper.formatGroupedValue(amountOf(s)));
						textValueChanged(mSystemSummaEdit);
					}
				} else {
					mSystemSummaEditFakeView.setText("");
					mVarSummaEditFakeView.setText("");
					mSystemBtn.setEnabled(false);
					if(mSystemSummaEdit.hasFocus()) {
						mVarSummaEdit.setText("");
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
                mBetFieldManuallyEditing = false;
			}
		});

        // Watcher for the stake per variant. It mirrors the total-stake watcher but also refreshes
        // the limits through updateTotalWin before recomputing.
        mVarSummaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                mVariantBetFieldManuallyEditing = true;
            }

            @Override
            public void onTextChanged(@NonNull CharSequence s, int i, int i2, int i3) {
                // Whitespace-only text such as "   " has a trimmed length of 0 and is handled like
                // empty text.
                if (!"0".equals(s.toString())
                    && !TextUtils.isEmpty(s)
                    && TextUtils.getTrimmedLength(s) != 0) {
                    if (mVarSummaEdit.hasFocus()) {
                        mVarSummaEditFakeView.setText(LSFormatterHelper.formatGroupedValue(amountOf(s)));
                        updateTotalWin();
                        textValueChanged(mVarSummaEdit);
                    }
                } else {
                    mVarSummaEditFakeView.setText("");
                    mSystemSummaEditFakeView.setText("");
                    mSystemBtn.setEnabled(false);
                    if (mVarSummaEdit.hasFocus()) {
                        mSystemSummaEdit.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mVariantBetFieldManuallyEditing = false;
            }
        });

		mSystemBtn.setOnClickListener(this);

		// Fills the account block from cached data first, then again after a fresh request. The
		// callback redraws only while the fragment is visible, because updateAccountInfo needs
		// getView.
		updateAccountInfo();
		LSAppHelper.requestAccount(new LSSuccessRequestCallback() {
			@Override
			public void onComplete() {
				if (SystemFragment.this.isVisible()) {
					updateAccountInfo();
				}
			}

		});
        // Requested without a callback; later calls read whatever getMinMax holds at that moment.
        mCart.requestMinMax(null);
        updateFragment();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Live and prematch line updates both post the same MSG_UPDATE_OUTCOME.
		final IntentFilter filter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
		filter.addAction("ru.talvinex.lslineservice.line.updated");
		// The receiver is unregistered only when it was registered here, so the two calls stay
		// paired.
		if (isResumed()) {
			getActivity().registerReceiver(mReceiver, filter);
			mReceiverRegistered = true;
		}

		// When updateFreebet on the basket view returns true, the stake, win and button state are
		// computed again.
		if (mBasketView.updateFreebet()) {
			textValueChanged(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so the flag guards this call.
		if (mReceiverRegistered) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}

		// Closes any open progress dialog and the keyboard before the fragment leaves the screen.
		hideProgress();
		hideKeyboard();
	}

	/**
	 * Handles three cases. A logged-in user goes through the stake checks; a logged-out user with
	 * stored credentials is logged in silently; anyone else is sent to LoginActivity. A logged-in
	 * user without a bookmaker account gets no response.
	 */
	@Override
	public void onClick(@NonNull View v) {
		if (LSUser.getInstance().isLogged()) {
            LSAccount account = LSUser.getInstance().getBookmakerAccount();
            if (account != null) {
                // -1 means no system size has been chosen yet.
                if (mSelectedDimention == -1) {
                    LSDialogHelper.showAlert(getActivity(), getString(R.string.basket_system_bet_dimension_alert));
                }

                String valueString = mSystemSummaEdit.getText().toString();
                // A freebet does not read the typed amount. For a cash bet, an empty total field
                // leads to no action.
                if (mIsFreeBet || !TextUtils.isEmpty(valueString)) {

                    float value = amountOf(valueString);

                    // Example: with a balance of 500.75 and a stake of 1000, the no-money dialog's
                    // button fills the field with "500" (the balance cut to whole units) and moves
                    // the cursor to the end.
                    if (!mIsFreeBet && account.getBalance() < value) {
                        Activity activity = getActivity();
                        LSDialogHelper.showNoMoney(activity, mIsTablet, new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSystemSummaEdit.setText("" + (long) account.getBalance());
                                mSystemSummaEdit.setSelection(mSystemSummaEdit.getText().length());
                            }
                        });
                    } else {
                        Pair<BetAmount, BetAmount> minMax = mCart.getMinMax();
                        // The range is checked only once min/max data has loaded. Example: with
                        // mMin 10.4 and mMax 5000.9, the alert names 11 and 5000, the whole
                        // amounts inside the range.
                        if (!mIsFreeBet && minMax != null && (value < mMin || value > mMax)) {
                            LSDialogHelper.showAlertCenterText(getActivity(), getString(R.string.bet_amount_alert, (int) Math.ceil(mMin), (int) Math.floor(mMax)));
                        } else {
                            // completeBet runs either from the button of the dialog that
                            // alertIfSomethingWasChanged shows, or at once when that call returns
                            // true.
                            boolean changed = mCart.alertIfSomethingWasChanged(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                                    completeBet();
                                }
                            });
                            if (changed) {
                                completeBet();
                            }
                        }
                    }
                }
            }
		} else if (!LSUser.getInstance().isLogged() && LSAppHelper.canLogin()) {
			// The user can cancel the dialog with Back but not by tapping outside it. Cancelling
			// does not stop the login request.
			mProgress = new ProgressDialog(getActivity());
			mProgress.setMessage(getString(R.string.account_auth));
			mProgress.setIndeterminate(true);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setCancelable(true);
			mProgress.show();
			LSApplication.getInstance().getAccountComponent().getAccountService()
					.login(LSAppHelper.getLogin(), LSAppHelper.getPassword())
					.subscribe(new Action1<kotlin.Pair<LSUserInfo, LSRefreshInfo>>() {
						@Override
						public void call(kotlin.Pair<LSUserInfo, LSRefreshInfo> apiUserAuthInfoApiRefreshInfoPair) {
							// Stores the session, then refreshes the lottery data, the push token
							// and the account. This branch does not send the bet.
							LSAppHelper.onSuccessLogin(apiUserAuthInfoApiRefreshInfoPair.getFirst(), apiUserAuthInfoApiRefreshInfoPair.getSecond());
							LSAppHelper.requestLottery(null);
							LSAppHelper.updatePushToken(getActivity(), true, null);
							LSAppHelper.requestAccount(null);
							hideProgress();
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							hideProgress();
							// Once the fragment is detached there is no activity to show an error
							// dialog in, so only the progress is closed.
							if (!isAdded()) {
								return;
							}
							LoginErrorHelper.handleError(throwable, getActivity(), new Function0<Unit>() {
								@Override
								public Unit invoke() {
									startActivity(new Intent(getActivity(), LoginActivity.class));
									return null;
								}
							});
						}
					});
		} else {
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
	}

	/**
	 * Only posts a message. The handler checks isAdded before touching any views.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_UPDATE_OUTCOME);
		}
	};

	/**
	 * Choosing the freebet tab without a ticket disables the button and shows its plain label.
	 * Every other case recomputes stake, win and button state.
	 */
	@Override
	public void onTabClick(boolean aIsFreeBet) {
		mIsFreeBet = aIsFreeBet;
		if (aIsFreeBet) {
			hideKeyboard();
			LotteryTicket ticket = LSAppHelper.getTicket();
			mSystemBtn.setEnabled(ticket != null);
			if (ticket != null) {
				textValueChanged(null);
			} else {
				mSystemBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));
			}
		} else {
			textValueChanged(null);
		}
	}

	/**
	 * Nothing is sent unless the fragment is visible. The progress dialog cannot be cancelled, and
	 * the button stays disabled until a callback enables it again.
	 */
	private void completeBet() {
		hideKeyboard();
		if (isVisible()) {
			mSystemBtn.setEnabled(false);
			mProgress = new ProgressDialog(getActivity());
			mProgress.setMessage(getString(R.string.bet_sending));
			mProgress.setCancelable(false);
			mProgress.show();

			//аналитика
			FlurryAgent.logEvent("BET_SYSTEM");
			// Logs one "BET" event for each enabled outcome, plus one "BET_SYSTEM" event; with 4
			// enabled outcomes that makes 5 events.
			for (int i = 0; i < mCart.getOnlyEnabledCart().size(); i++) {
				FlurryAgent.logEvent("BET", new HashMap<String, String>() {{
					put("type", "system");
				}});
			}

			// A cash bet sends the outcome ids, the raw text of the total field and the chosen
			// size.
			if (!mIsFreeBet) {
				List<Long> outcomes = new ArrayList<>();
				List<Outcome> cart = mCart.getOnlyEnabledCart();
				for (Outcome outcome : cart) {
					outcomes.add(outcome.getId());
				}

				mCart.send(BetTypes.System, mSystemSummaEdit.getText().toString(), outcomes, mSelectedDimention, new LSRequestCallback() {
					@Override
					public void onError(String aMessage) {
						hideProgress();
						if (isVisible()) {
							mSystemBtn.setEnabled(true);
							// A no-internet error is recognised by exact equality with the string
							// resource. In that case the dialog gets a second button: on phones it
							// pops the back stack up to and including the basket tabs entry and
							// opens the bet history, and on tablets it dismisses the screen
							// through mListener.
							if (getActivity().getString(R.string.err_no_internet_cart).equals(aMessage)) {
								LSDialogHelper.showAlertCenterText(getActivity(), getString(R.string.bet_failed), aMessage,
										new String[]{getString(R.string.close), getString(R.string.view)}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(@NonNull DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(@NonNull DialogInterface dialog, int which) {
												if (isAdded()) {
													if (!mIsTablet) {
														getActivity().getSupportFragmentManager().popBackStack("tag_baskettabsfragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
														((MainActivity) getActivity()).openBetHistory();
													} else if (mListener != null) {
														mListener.onDismiss();
													}
												}
											}
										});
							} else {
								LSDialogHelper.showAlertCenterText(getActivity(), getActivity().getString(R.string.bet_failed), aMessage);
							}
						}
					}

					// The enabled outcomes are removed from the cart after success even when the
					// fragment is no longer visible. Only the dialog depends on visibility.
					@Override
					public void onComplete() {
						hideProgress();
						if (isVisible()) {
							mSystemBtn.setEnabled(true);
							LSDialogHelper.showAlertCenterText(getActivity(), getActivity().getString(R.string.bet_success), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(@NonNull DialogInterface aDialogInterface, int aI) {
									if (!mIsTablet) {
										getActivity().getSupportFragmentManager().popBackStack();
									} else if (mListener != null) {
										mListener.onDismiss();
									}
								}
							});
						}
						mCart.removeOnlyEnabled();
					}
				});
			} else {
				// A freebet sends the ticket and the Outcome objects. The result lists (id,
				// message) pairs for failed parts, and only the first message is shown.
				mCart.sendLottery(BetTypes.System, LSAppHelper.getTicket(), mCart.getOnlyEnabledCart(), mSelectedDimention, new LSOrderBatchCallback() {
					@Override
					public void onComplete(List<Pair<Long, String>> aErrorResult) {
						hideProgress();
						if (isResumed()) {
							mSystemBtn.setEnabled(true);
							if (!aErrorResult.isEmpty()) {
								LSDialogHelper.showAlertCenterText(getActivity(), getActivity().getString(R.string.bet_failed), aErrorResult.get(0).getSecond());
							} else {
								// For freebets the cart is cleared only when the batch has no
								// errors.
								mCart.removeOnlyEnabled();
								LSDialogHelper.showAlertCenterText(getActivity(), getActivity().getString(R.string.bet_success), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(@NonNull DialogInterface aDialogInterface, int aI) {
										if (isAdded()) {
											if (!mIsTablet) {
												getActivity().getSupportFragmentManager().popBackStack();
                                                ((MainActivity) getActivity()).updateAccountInformation();
											} else if (mListener != null) {
												mListener.onDismiss();
											}
										}
									}
								});
							}
						} else if (aErrorResult.isEmpty()) {
							mCart.removeOnlyEnabled();
						}
					}

					@Override
					public void onError(String aMsg) {
						hideProgress();
						if (isResumed()) {
							mSystemBtn.setEnabled(true);
							LSDialogHelper.showAlertCenterText(getActivity(), getActivity().getString(R.string.bet_failed), aMsg);
						}
					}
				});
			}
		}
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that creates the fragment.
	 * Messages are ignored once the fragment is detached, since both cases update views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (!isAdded()) {
				return;
			}

			if (msg.what == MSG_UPDATE_OUTCOME) {
				updateFragment();
			} else if (MSG_VARIANT_SELECTED == msg.what) {
				// Variant positions start at size 2, so ARG_INDEX 0 selects combinations of two
				// and ARG_INDEX 3 selects combinations of five.
				int index = msg.getData().getInt(ARG_INDEX) + 2;
				mSelectedDimention = index;

				updateTotalWin();
				textValueChanged(null);
			}
		}
	};

    /**
     * Each flag is true only while its field's text is changing, including changes made by
     * setText, and textValueChanged uses it to skip writing into that field.
     */
    private boolean mBetFieldManuallyEditing;
    private boolean mVariantBetFieldManuallyEditing;

	/**
	 * Enables the stake fields only when a size is chosen, then reads the limits for that size. A
	 * value of -1 from the cart, or missing min/max data, clears both limit texts. The ruble sign
	 * is added only for the "RUR" currency; other currencies get no sign. Example: min 9.5 and max
	 * 100000 are shown as 10 and 100000.
	 */
	private void updateTotalWin() {
		mSystemSummaEdit.setEnabled(mSelectedDimention != -1);
		mVarSummaEdit.setEnabled(mSelectedDimention != -1);

		Pair<BetAmount, BetAmount> minMax = mCart.getMinMax();
		mMin = mCart.getSystemMinAmountForDimension(mSelectedDimention);
		float min = mCart.getSystemVariantMinAmountForDimension(mSelectedDimention);
		float max = mCart.getSystemVariantMaxAmountForDimension(mSelectedDimention);

		if (mMin != -1 && min != -1 && minMax != null) {
			String currency = "";
			if (minMax.getFirst().getCurrency().equals("RUR")) {
				currency = getString(R.string.ruble);
			}

			mMax = minMax.getSecond().getMaxAmount();
			mSummaDescView.setText(getString(R.string.basket_system_summa_desc, (int) Math.ceil(mMin), (int) Math.floor(mMax), currency));
            mVarSummaDescView.setText(getString(R.string.basket_system_summa_desc, (int) Math.ceil(min), (int) Math.floor(max), currency));

			if (mShowFreebet) {
				mBasketView.setMinMax(getString(R.string.basket_system_summa_desc, (int) Math.ceil(mMin), (int) Math.floor(mMax), currency));
			}
		} else {
			mSummaDescView.setText("");
            mVarSummaDescView.setText("");

		}
	}

	/**
	 * Does nothing while the fragment is not visible. When the enabled count changes, the selected
	 * size is reset and the adapter dropped, so a new one is built over the refilled list.
	 * Example: with 2 enabled outcomes and a non-empty cart, the grid is empty and the
	 * fewer-than-three alert is shown.
	 */
	private void updateFragment() {
		if (isVisible()) {
			if (mLastOutcomeEnabledCount != mCart.getOnlyEnabledCart().size()) {
				mSelectedDimention = -1;
				mAdapter = null;
				calculateOutcomes();
			}

			mLastOutcomeEnabledCount = mCart.getOnlyEnabledCart().size();

			updateTotalWin();
			textValueChanged(null);

			if (mAdapter == null) {
				mAdapter = new SystemVariantAdapter(getActivity(), mSelectedOutcomes, mHandler);
				mGridView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			if (mCart.getOnlyEnabledCart().size() < 3 && mCart.getCartContent().size() != 0) {
				LSDialogHelper.showAlertCenterText(getActivity(), getString(R.string.basket_system_less_3));
			}
		}
	}

	private void updateAccountInfo() {
		LSAccount account = null;
		if (LSUser.getInstance().isLogged()) {
			account = LSUser.getInstance().getBookmakerAccount();
		}

		// Uses getView, so it must run only while the fragment's view exists.
		getView().findViewById(R.id.systemUserContainer).setVisibility(account != null ? View.VISIBLE : View.GONE);
		if (account != null) {
			((TextView)getView().findViewById(R.id.userNumberView)).setText(getString(R.string.user_number, account.getAccountNumber()));
			((TextView)getView().findViewById(R.id.userBalanceView)).setText(getString(R.string.user_balance, account.getLocalizedBalance()));
		}
	}

	/**
	 * Shared with the adapter. calculateOutcomes clears and refills this same list, so
	 * notifyDataSetChanged sees the new rows.
	 */
	private List<Map<String, String>> mSelectedOutcomes = new ArrayList<>();

	/**
	 * Builds one row for each size from 2 to n-1, where n is the number of enabled outcomes.
	 * Example: 5 outcomes give count 3 and keys 2, 3 and 4, labelled as "k of 5". With fewer than
	 * 3 outcomes, count is clamped to 0 and no rows are built.
	 */
	private void calculateOutcomes() {
		int outcomesCount = mCart.getOnlyEnabledCart().size();
		int count = outcomesCount - 2;
		count = Math.max(0, count);

		mSelectedOutcomes.clear();
		for (int i = 0; i < count; i++) {
			int key = i + 2;
			long value = mCart.getSystemVariantForDimenstion(key);
			// системы, где вариантов больше 1000, не показываем
			if (value <= 1000) {
				Map<String, String> params = new HashMap<>();
				params.put("outcomeIndex", "" + i);
				params.put("topLabelText", getString(R.string.basket_system_var, key, outcomesCount));
				params.put("bottomLabelText", "" + value);
				mSelectedOutcomes.add(params);
			}
		}
	}

	/** A stake field's amount: empty text, or text that is not a number, counts as 0. */
	private static float amountOf(CharSequence aText) {
		try {
			return TextUtils.isEmpty(aText) ? 0 : Float.valueOf(aText.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * aView names the field the user changed, and null means "recompute from the total field".
	 * Example: 4 outcomes with size 2 give count = C(4,2) = 6, so a total of 600 becomes 100.0 per
	 * variant; typing 50 in the per-variant field gives a total of 300.0.
	 */
	private void textValueChanged(EditText aView) {

		float totalAmount = 0;

		int totalCount = mCart.getOnlyEnabledCart().size();

		// число вариантов: сочетания из totalCount по mSelectedDimention
		int count = (int) LSSystemBetEnumerator.countOfCombinationN(totalCount, mSelectedDimention);

		if (!mIsFreeBet) {
			totalAmount = amountOf(mSystemSummaEdit.getText());

			// When aView is null, or with no valid combinations, the per-variant amount is
			// total/count, or 0 if count is 0.
			float amount = count > 0 ? totalAmount / count : 0;

			if (aView == mSystemSummaEdit) {
				if (mSelectedDimention > 0 && count > 0) {
					amount = totalAmount / count;
				}
			} else if (aView == mVarSummaEdit) {
				amount = amountOf(mVarSummaEdit.getText());
				if (mSelectedDimention > 0) {
					totalAmount = amount * count;
				}
			}

			// "" + float produces text such as "100.0". Neither the field being edited nor a field
			// whose watcher is mid-change is overwritten.
			if (aView != mVarSummaEdit && !mVariantBetFieldManuallyEditing) {
				mVarSummaEdit.setText("" + amount);
				mVarSummaEditFakeView.setText(LSFormatterHelper.formatGroupedValueBySpaces(amount));
			}

			if (aView != mSystemSummaEdit && !mBetFieldManuallyEditing) {
				mSystemSummaEdit.setText("" + totalAmount);
				mSystemSummaEditFakeView.setText(LSFormatterHelper.formatGroupedValueBySpaces(totalAmount));
			}

		} else if (LSAppHelper.getTicket() != null) {
			totalAmount = LSAppHelper.getTicket().getAmount();
		}

		// For a freebet the ticket amount is taken off the possible win. The result is then passed
		// through getLimitWin, and the warning appears above LS_WIN_SHOW_MSG.
		float win = mCart.getSystemPossibleWinForDimension(mSelectedDimention, totalAmount);

		if (mIsFreeBet) {
			win -= totalAmount;
		}

		win = LSCartManagerBase.getLimitWin(win, totalAmount);

		mWarningView.setVisibility(win > LSCartManagerBase.LS_WIN_SHOW_MSG ? View.VISIBLE : View.GONE);

		mSystemBtn.setText(Html.fromHtml(getString(R.string.bet_complete_fmt, LSFormatterHelper.formatGroupedValue(win))));

		if (!mIsFreeBet) {

			// "0" and "0.0" are the texts that "" + 0f style writes produce, and they are cleared
			// so the field shows empty rather than zero.
			if (TextUtils.isEmpty(mVarSummaEdit.getText().toString())
				|| mVarSummaEdit.getText().toString().equals("0")
				|| mVarSummaEdit.getText().toString().equals("0.0")) {
				mVarSummaEdit.setText("");
			}

			if (TextUtils.isEmpty(mSystemSummaEdit.getText().toString())
				|| mSystemSummaEdit.getText().toString().equals("0")
				|| mSystemSummaEdit.getText().toString().equals("0.0")) {
				mSystemSummaEdit.setText("");
			}

			mSystemSummaEdit.setEnabled(mSelectedDimention != -1);
			mVarSummaEdit.setEnabled(mSelectedDimention != -1);

			// A cash bet needs a chosen size and a non-empty total; a freebet needs a chosen size
			// and a ticket.
			mSystemBtn.setEnabled(!(mSelectedDimention == -1
					|| TextUtils.isEmpty(mSystemSummaEdit.getText().toString())));
		} else {

			mSystemBtn.setEnabled(!(mSelectedDimention == -1 || LSAppHelper.getTicket() == null));
		}
	}

	/**
	 * The reference is cleared only after a showing dialog is dismissed; a dialog that is not
	 * showing is left in the field.
	 */
	private void hideProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * Hides the keyboard only for whichever stake field has focus. It calls getActivity, so it
	 * must run while the fragment is attached.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (mSystemSummaEdit != null && mSystemSummaEdit.hasFocus()) {
				imm.hideSoftInputFromWindow(mSystemSummaEdit.getWindowToken(), 0);
			} else if (mVarSummaEdit != null && mVarSummaEdit.hasFocus()) {
				imm.hideSoftInputFromWindow(mVarSummaEdit.getWindowToken(), 0);
			}
		}
	}

}
