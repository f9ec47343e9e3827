/*
 * Flattens a tree of line items (types, topics, events) into a flat list of (item, view type)
 * pairs and binds them as ListView rows: topics become header rows and events become rows with
 * teams, emblems, time, score, a favorite toggle and up to four columns of betting outcomes.
 * Before each row is bound, calculateVisibleOutcomes sets mOutcomesCount to the number of outcome
 * groups that fit the screen width. hideNotVisibleHeader, hideNotVisibleOutcome and buildBlock all
 * read that count, so it must be computed first. A recycled row is reused only if isNeedReLayout
 * finds that its layout matches the current orientation and device class. The group list fragment
 * drives the shared mVisibleContentHeaderIdx through setContentVisibility, and getView reads it
 * back when it rebinds header rows.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.fragment.LiveListFragment;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.common.view.LSOutcomeView;
import ru.talvinex.utils.LSTimeZoneUtils;
import ru.talvinex.utils.Pair;

public final class LiveListAdapter extends BaseAdapter implements LSGroupListFragment.LSGroupListAdapter {
    /**
     * View type codes are stored as the second element of each pair; only TOPIC and EVENT are
     * stored, and UNDEF is what getItemViewType returns for positions past the end.
     */
    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_UNDEF = -1;
    /**
     * One shared hours:minutes formatter, used for the scheduled start time of events that have no
     * live match time to show.
     */
    private final static SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final Activity mActivity;
    /**
     * Rows in display order; each pair holds the item and the view type code chosen when it was
     * added.
     */
    private final List<Pair<Ttl, Integer>> mItems = new ArrayList<>();
    private final float mDensity;
    private final boolean mIsTablet;
    private final Handler mMenuHandler;
    /**
     * Position of the single topic row whose header container is shown, or -1 when none is;
     * written by setContentVisibility and read in getView.
     */
    private int mVisibleContentHeaderIdx = -1;
    private final LSEmblemCache mEmblemCache = LSEmblemCache.getInstance();
    /**
     * Width in dp reserved for the team and title column, subtracted before any outcome group is
     * fitted.
     */
    private static final int TITLE_WIDTH = 150;
    /**
     * Groups are in the order win, total, double chance, fora; hideNotVisibleHeader,
     * hideNotVisibleOutcome and the thresholds in buildBlock all assume this same order.
     */
    private final int[] mOutcomesWidthDp = new int[]{145, 155, 155, 195}; // ширина в DPI для каждой группы исходов
    /**
     * Recomputed on every getView call, ranging from 0 to 4.
     */
    private int mOutcomesCount;                                             // реальное количество групп, помещающихся на ширине экрана

    /**
     * With needBuild the tree is walked recursively by buildListPresentation; without it the list
     * is taken as already flat, and any item that is neither a Topic nor an Event is dropped.
     */
    public LiveListAdapter(final Activity activity, @NonNull List<? extends Ttl> items, boolean needBuild, Handler aMenuHandler) {
        mDensity = activity.getResources().getDisplayMetrics().density;
        mIsTablet = LSApplication.getInstance().isTablet();
        mMenuHandler = aMenuHandler;
        mActivity = activity;

        if (needBuild) {
            buildListPresentation(items);
        } else {
            for (Ttl item : items) {
                if (item instanceof Topic) {
                    mItems.add(Pair.create(item, TYPE_TOPIC));
                } else if (item instanceof Event) {
                    mItems.add(Pair.create(item, TYPE_EVENT));
                }
            }
        }
    }

    /**
     * Clears and refills the rows in the same two modes as the constructor, then notifies the list
     * so the visible rows are rebound.
     */
    public void updateItems(List<? extends Ttl> aItems, boolean needBuild) {
        mItems.clear();

        if (needBuild) {
            buildListPresentation(aItems);
        } else {
            for (Ttl item : aItems) {
                if (item instanceof Topic) {
                    mItems.add(Pair.create(item, TYPE_TOPIC));
                } else if (item instanceof Event) {
                    mItems.add(Pair.create(item, TYPE_EVENT));
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the whole pair rather than the item itself, or null for a position past the end.
        return (i < mItems.size()) ? mItems.get(i) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return (position < mItems.size()) ? mItems.get(position).getSecond() : TYPE_UNDEF;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; the forwarded click in getView passes 0 as the id too.
        return 0;
    }

    /**
     * Reuses the recycled view unless isNeedReLayout rejects it, then recomputes the outcome
     * column count and binds either a topic header or an event row.
     */
    @Override
    public View getView(final int i, View view, @NonNull final ViewGroup viewGroup) {
        int typeCode = getItemViewType(i);

        View convertView = view;
        // Orientation is read on every call so that a row inflated before a rotation is detected
        // and replaced.
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (typeCode == TYPE_TOPIC) {
            if (convertView == null
                || isNeedReLayout(orientation, convertView)
                ) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_live_topic_header, viewGroup, false);
            }
        } else if (typeCode == TYPE_EVENT) {
            // Меняем лэйаут, если перешли с ландшафтного на портретный или другое условие
            if (convertView == null || isNeedReLayout(orientation, convertView)) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_event_base, viewGroup, false);
                // Only event rows get a holder; it is built with the same orientation and tablet
                // flag so that it looks up only the views that variant contains.
                convertView.setTag(new ViewHolder(convertView, orientation, mIsTablet));
            }
        }

        // Пересчитаем количество реально отображаемых исходов
        calculateVisibleOutcomes();

        // For any type code other than topic or event, the recycled view is returned unbound, or
        // null if none was passed.
        if (convertView != null) {
            // заполнение содержания
            if (typeCode == TYPE_TOPIC) {
                // Header value columns of fitting groups start INVISIBLE and the rest GONE;
                // setContentVisibility later makes the fitting ones VISIBLE.
                hideNotVisibleHeader(convertView, View.INVISIBLE);
                final Topic topic = (Topic) mItems.get(i).getFirst();
                ((TextView) convertView.findViewById(R.id.liveHeaderTitle)).setText(topic.getTitle());
                // Only the row recorded by setContentVisibility shows its header container;
                // recycled header rows are hidden again here.
                convertView.findViewById(R.id.liveHeaderContainer).setVisibility((mVisibleContentHeaderIdx == i) ? View.VISIBLE : View.INVISIBLE);
                Ttl parent = topic.getParent();
                if (parent != null) {
                    // The header icon is chosen from the parent's name through TypeImageHelper.
                    final int resource = TypeImageHelper.getResourceIdByTypeName(parent.getName());
                    convertView.findViewById(R.id.liveHeaderImage).setBackgroundResource(resource);
                }
            } else if (typeCode == TYPE_EVENT) {
                final Event event = (Event) mItems.get(i).getFirst();

                final ViewHolder holder = (ViewHolder) convertView.getTag();
                // Проверка на нулл - есть проблемы из-за того, что вьюхолдер у вью - нулевой
                // Не очень понятно почему так происходит но нужно ловить это исключение
                if (holder == null || event.getParent() == null || !event.getParent().hasChildren()) {
                    // The row is left unbound, and an intent asking for a line update is broadcast
                    // instead.
                    mActivity.sendBroadcast(new Intent("ru.talvinex.lsliveservice.line.need.update"));
                } else {
                    // Скрываем все вьюхи под событие,
                    holder.eventRateContainer.setVisibility(View.INVISIBLE);

                    // Исходы, которых 0, 1 и 2
                    holder.eventOutcome0.setVisibility(View.INVISIBLE);
                    // All outcome cells and the rate container are hidden first so that a recycled
                    // row shows only what buildBlock fills below; if no block qualifies, the
                    // container stays hidden.
                    holder.eventOutcome1.setVisibility(View.INVISIBLE);
                    holder.eventOutcome2.setVisibility(View.INVISIBLE);

                    // Тотал и Ф1 должены быть скрыты сразу для планшета
                    if (!mIsTablet) {
                        // On a phone in portrait the holder's total views are null, so they are
                        // hidden only in landscape; on a tablet they always exist.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            holder.eventTotalAd.setVisibility(View.INVISIBLE);
                            holder.eventTotal1.setVisibility(View.INVISIBLE);
                            holder.eventTotal2.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.eventTotalAd.setVisibility(View.INVISIBLE);
                        holder.eventTotal1.setVisibility(View.INVISIBLE);
                        holder.eventTotal2.setVisibility(View.INVISIBLE);
                    }

                    // Tracks whether emblem 1 is shown so emblem 2 can match: both present shows
                    // both; only one present keeps the other as an INVISIBLE placeholder; neither
                    // present makes both GONE.
                    boolean loadTeam1 = false;
                    // Эмблемы загружаем если они есть - для команды Ш1
                    if (mEmblemCache.containsImage(event.getTeam1(), false)) {
                        loadTeam1 = true;
                        holder.eventTeam1Emblem.setVisibility(View.VISIBLE);
                        mEmblemCache.loadImageForTeam(event.getTeam1(), false, holder.eventTeam1Emblem);
                    } else {
                        holder.eventTeam1Emblem.setImageBitmap(null);
                        holder.eventTeam1Emblem.setVisibility(View.GONE);
                    }
                    // Эмблемы загружаем если они есть - для команды Ш2
                    if (mEmblemCache.containsImage(event.getTeam2(), false)) {
                        if (!loadTeam1) {
                            // Если эмблема команды Ш1 не загрузилась, то сделаем ее скрытой
                            holder.eventTeam1Emblem.setImageBitmap(null);
                            holder.eventTeam1Emblem.setVisibility(View.INVISIBLE);
                        }
                        holder.eventTeam2Emblem.setVisibility(View.VISIBLE);
                        mEmblemCache.loadImageForTeam(event.getTeam2(), false, holder.eventTeam2Emblem);
                    } else {
                        holder.eventTeam2Emblem.setImageBitmap(null);
                        if (loadTeam1) {
                            // Если эмблема команды Ш1 загрузилась, то сделаем видимой но пустой эмблему Ш2
                            holder.eventTeam2Emblem.setVisibility(View.INVISIBLE);
                        } else {
                            // Если нет эмблемы Ш1, то сделаем ее совсем скрытой
                            holder.eventTeam2Emblem.setVisibility(View.GONE);
                        }
                    }

                    // Disables the row container and passes the event's live flag to its
                    // non-ImageButton leaf views, so the favorite button stays clickable.
                    enabled(holder.rootView, event.isLiveEnabled());

                    holder.eventTeam1View.setText(event.getTeam1());
                    holder.eventTeam2View.setText(event.getTeam2());
                    // A live event with a non-empty match time shows that time; any other event
                    // shows its start date formatted as HH:mm through LSTimeZoneUtils.
                    holder.eventTimeView.setText((event.isLive() && !TextUtils.isEmpty(event.getMatchTime())) ? event.getMatchTime() : LSTimeZoneUtils.format(FORMAT, event.getFinBetDate()));
                    // The status label appears only when live betting is off for the event.
                    holder.statusView.setVisibility(event.isLiveEnabled() ? View.GONE : View.VISIBLE);

                    // Отображаем видео, если статистика сообщает о видеопотоке для события
                    holder.eventVideoView.setVisibility(event.isLive() && LSApplication.getInstance().getAppComponent().getStatistics().hasVideoStream("" + event.getId()) ? View.VISIBLE : View.GONE);

                    // The listener is replaced on every bind so that it captures this row's event
                    // rather than the one the recycled view showed before.
                    holder.btnFavorite.setSelected(LSFavoritesHelper.isFavorite(event));
                    holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View view) {
                            // mMenuHandler may be null; the favorite then still toggles, but no
                            // menu update message is sent.
                            if (mMenuHandler != null) {
                                mMenuHandler.sendEmptyMessage(LiveListFragment.MSG_UPDATE_FAVORITE_MENU);
                            }
                            // The new selected state decides the change: selected adds the event
                            // to favorites, unselected removes it.
                            view.setSelected(!view.isSelected());
                            if (view.isSelected()) {
                                LSFavoritesHelper.addToFavorites(event, true);
                            } else {
                                LSFavoritesHelper.removeFromFavorites(event);
                            }
                        }
                    });

                    Score score = event.getFullTimeScore();
                    // With no full-time score both fields are cleared so that a recycled row does
                    // not keep an old score.
                    if (score != null) {
                        holder.eventScoreTeam1View.setText(score.getScoreTeam1());
                        holder.eventScoreTeam2View.setText(score.getScoreTeam2());
                    } else {
                        holder.eventScoreTeam1View.setText(null);
                        holder.eventScoreTeam2View.setText(null);
                    }

                    if (event.getBlocks() != null) {
                        // Only live-enabled, full-time blocks with children are drawn. Because
                        // each buildBlock call hides the outcome cells again, a cell filled only
                        // by an earlier qualifying block ends up hidden, and the last block wins
                        // for the cells it fills.
                        for (final Block block : event.getSortedBlocks()) {
                            if (block.isLiveEnabled() && block.isFullTime() && block.getChildren() != null) {
                                buildBlock(holder, block);
                            }
                        }
                    }

                    // Forwards the click to the ListView with this row's position, so the list's
                    // item click listener fires; the listener is rebound each time to capture the
                    // current position.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View view) {
                            // Route click event to parent ListView
                            if (viewGroup instanceof ListView) {
                                ((ListView) viewGroup).performItemClick(viewGroup, i, 0);
                            }
                        }
                    });
                }
            }
        }
        return convertView;
    }

    /**
     * Fills at most one group of each kind from the block's sorted groups, each gated by how many
     * columns fit: win needs 1, total needs 2, double chance needs 3 and a tablet, and fora needs
     * all 4 and a tablet.
     */
    private void buildBlock(ViewHolder holder, Block block) {
        holder.eventRateContainer.setVisibility(View.VISIBLE); // Показываем контейнер, куда будем забрасывать показ исходов/группы
        hideNotVisibleOutcome(holder); // Скрываем все исходы, которые не помещаются
        // One flag per group kind, so a later group of the same kind in this block is ignored.
        boolean win = false, tTotal = false, tDbl = false, tFora = false;   // Признаки группы исходов для отображения - контрольный флаг чтобы можно только один раз заполнить данные

        for (Group group : block.getSortedChildren()) {
            if (group.hasChildren()) {
                // WIN - всегда первая группа
                if (group.isWin() && !win && mOutcomesCount >= 1) {

                    win = true;
                    for (Outcome outcome : group.getSortedChildren()) {

                        LSOutcomeView outcomeView = null;
                        // Mapping: team 1 goes to cell 0, a draw to cell 1 and team 2 to cell 2;
                        // an outcome of any other kind is skipped.
                        if (outcome.isTeam1()) {
                            outcomeView = holder.eventOutcome0;
                            outcomeView.setVisibility(View.VISIBLE);
                        } else if (outcome.isTeam2()) {
                            outcomeView = holder.eventOutcome2;
                            outcomeView.setVisibility(View.VISIBLE);
                        } else if (outcome.isNoWinner()) {
                            outcomeView = holder.eventOutcome1;
                            outcomeView.setVisibility(View.VISIBLE);
                        }

                        if (outcomeView != null) {
                            outcomeView.setVisibility(View.VISIBLE);
                            outcomeView.setEnabled(block.isLiveEnabled());
                            outcomeView.setOutcome(outcome);
                        }
                    }
                } else if (group.isTotal() && !tTotal && mOutcomesCount >= 2) {
                    // TOTAL переменная группа исходов, следовательно надо бы проверять что она
                    // относится именно к тоталу голов (в группе исходов есть число для тотала)
                    tTotal = true;
                    // The first sorted outcome fills eventTotal1 and also the ad cell; every later
                    // outcome writes eventTotal2, so with more than two outcomes the last one
                    // stays.
                    boolean isFirst = true;

                    for (Outcome outcome : group.getSortedChildren()) {
                        if (isFirst) {
                            isFirst = false;
                            LSOutcomeView foraView = holder.eventTotal1;
                            // The total views are null in a phone portrait holder, so each one is
                            // checked before use.
                            if (foraView != null) {
                                foraView.setOutcome(outcome);
                                foraView.setVisibility(View.VISIBLE);
                            }
                            LSOutcomeView foraAdView = holder.eventTotalAd;
                            if (foraAdView != null) {
                                foraAdView.setAdOutcome(outcome);
                                foraAdView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            LSOutcomeView foraView = holder.eventTotal2;
                            if (foraView != null) {
                                foraView.setOutcome(outcome);
                                foraView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if (mIsTablet && group.isDouble() && !tDbl && mOutcomesCount >= 3) {
                    // ДВОЙНОЙ ШАНС
                    tDbl = true;
                    // The double chance cells use the same team 1, draw, team 2 mapping as the win
                    // group; they are non-null only in tablet holders.
                    for (Outcome outcome : group.getSortedChildren()) {

                        LSOutcomeView outcomeView = null;
                        if (outcome.isTeam1()) {
                            outcomeView = holder.eventDbl0;
                        } else if (outcome.isTeam2()) {
                            outcomeView = holder.eventDbl2;
                        } else if (outcome.isNoWinner()) {
                            outcomeView = holder.eventDbl1;
                        }

                        if (outcomeView != null) {
                            outcomeView.setVisibility(View.VISIBLE);
                            outcomeView.setEnabled(block.isLiveEnabled());
                            outcomeView.setOutcome(outcome);
                        }
                    }
                } else if (mIsTablet && group.isFora() && !tFora && mOutcomesCount == 4) {
                    tFora = true;
                    // Index 0 fills fora cell 1 and its ad cell, and any other index fills cell 2,
                    // so the last outcome after the first wins there; the fora views exist only in
                    // tablet landscape holders.
                    List<Outcome> outcomes = group.getSortedChildren();
                    for (Outcome outcome : outcomes) {
                        int indexOf = outcomes.indexOf(outcome);

                        LSOutcomeView foraView = (indexOf == 0) ? holder.eventFora1 : holder.eventFora2;
                        if (foraView != null) {
                            foraView.setOutcome(outcome);
                            foraView.setVisibility(View.VISIBLE);
                        }

                        foraView = (indexOf == 0) ? holder.eventForaAd1 : holder.eventForaAd2;
                        if (foraView != null) {
                            foraView.setAdOutcome(outcome);
                            foraView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Group k, counted from 1, gets the given visibility when k is at most mOutcomesCount and is
     * GONE otherwise; for example, a count of 2 applies the visibility to headerVal1 to headerVal6
     * and hides headerVal7 to headerVal13.
     */
    private void hideNotVisibleHeader(View aContainer, int visibility) {
        int i = 0;
        int[][] headers = {
                        new int[]{R.id.headerVal1, R.id.headerVal2, R.id.headerVal3},
                        new int[]{R.id.headerVal4, R.id.headerVal5, R.id.headerVal6},
                        new int[]{R.id.headerVal7, R.id.headerVal8, R.id.headerVal9},
                        new int[]{R.id.headerVal10, R.id.headerVal11, R.id.headerVal12, R.id.headerVal13}
        };
        for (int[] groups : headers) {
            ++i;
            for (int group : groups) {
                View view = aContainer.findViewById(group);
                if (view != null) {
                    // Ids missing from this layout return null and are skipped.
                    view.setVisibility(i <= mOutcomesCount ? visibility : View.GONE);
                }
            }
        }
    }

    /**
     * Fitting groups become INVISIBLE, which keeps their space so the columns stay aligned with
     * the header, and the other groups become GONE; null holder fields are skipped.
     */
    private void hideNotVisibleOutcome(ViewHolder holder) {
        int i = 0;
        LSOutcomeView[][] outcomes = {
                        new LSOutcomeView[]{holder.eventOutcome0, holder.eventOutcome1, holder.eventOutcome2},
                        new LSOutcomeView[]{holder.eventTotalAd, holder.eventTotal1, holder.eventTotal2},
                        new LSOutcomeView[]{holder.eventDbl0, holder.eventDbl1, holder.eventDbl2},
                        new LSOutcomeView[]{holder.eventFora1, holder.eventForaAd1, holder.eventFora2, holder.eventForaAd2},
        };
        for (LSOutcomeView[] groups : outcomes) {
            ++i;
            int visibility = (i <= mOutcomesCount) ? View.INVISIBLE : View.GONE;
            for (LSOutcomeView outcome : groups) {
                if (outcome != null) {
                    outcome.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Converts the usable width to dp and subtracts groups in order while they fit. For example,
     * 1280 px width, a 32 px margin and density 2 give 1248/2 - 150 = 474 dp, then 474-145=329,
     * 329-155=174 and 174-155=19 all fit, while 19-195 does not, so the count is 3.
     */
    private void calculateVisibleOutcomes() {
        Resources resources = LSApplication.getInstance().getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        float margin = resources.getDimension(R.dimen.tablet_live_panel_margin);
        int width = (int) ((screenWidth - margin) / mDensity) - TITLE_WIDTH;
        mOutcomesCount = 0;
        for (int dp : mOutcomesWidthDp) {
            int newWidth = width - dp;
            // The check is strict, so a group that leaves exactly 0 dp does not count. Since the
            // widths never shrink after the first, one miss means every later group misses too.
            if (newWidth > 0) {
                width -= dp;
                ++mOutcomesCount;
            }
        }
    }

    /**
     * Берет ориентацию и определяет надо ли заново создавать вью указанную из конвертера
     */
    private boolean isNeedReLayout(int aOrientation, View aView) {
        boolean needReLayout = false;
        if (!mIsTablet) {
            if ((aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventTotalAd) == null) ||
                (aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventTotalAd) != null)) {
                needReLayout = true;
            }
        } else {
            if ((aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventFora1) == null) ||
                (aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventFora1) != null)) {
                needReLayout = true;
            }
        }
        return needReLayout;
    }

    /**
     * Depth-first, in sorted child order: a topic or event is added before its children, a Type is
     * descended into without being added, and any other item stops the remaining siblings. For
     * example, Type > [Topic A > [Event 1, Event 2], Topic B] gives A, 1, 2, B; an event's own
     * children end the loop at the first non-matching child. A null list adds nothing.
     */
    private void buildListPresentation(List<? extends Ttl> child) {
        if (child != null) {

            for (Ttl item : child) {
                if (item instanceof Topic) {
                    mItems.add(Pair.create(item, TYPE_TOPIC));
                } else if (item instanceof Event) {
                    mItems.add(Pair.create(item, TYPE_EVENT));
                } else if (!(item instanceof Type)) {
                    break;
                }
                buildListPresentation(item.getSortedChildren());
            }
        }
    }

    /**
     * Every ViewGroup on the path, including the root, ends up disabled whatever the flag is; only
     * leaf views take the flag, and ImageButtons are left as they are.
     */
    private static void enabled(@NonNull ViewGroup layout, boolean aEnabled) {
        layout.setEnabled(false);
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                enabled((ViewGroup) child, aEnabled);
            } else if (!(child instanceof ImageButton)) {
                child.setEnabled(aEnabled);
            }
        }
    }

    @Override
    public boolean isHeaderItemViewType(int aPosition) {
        return getItemViewType(aPosition) == TYPE_TOPIC;
    }

    @Override
    public String getHeaderTitle(int aPosition) {
        if (aPosition < mItems.size()) {
            switch (getItemViewType(aPosition)) {
                case TYPE_TOPIC:
                    Ttl item = (Ttl) mItems.get(aPosition).getFirst();
                    return item.getTitle();
                case TYPE_EVENT:
                    item = (Ttl) mItems.get(aPosition).getFirst();
                    Ttl topic = item.getParent(Topic.class);
                    if (topic != null) {
                        return topic.getTitle();
                    }
            }
        }
        return null;
    }

    @Override
    public int getHeaderImage(int aPosition) {
        if (aPosition < mItems.size()) {
            Ttl item = (Ttl) mItems.get(aPosition).getFirst();
            Ttl type = item.getParent(Type.class);
            if (type != null) {
                return TypeImageHelper.getResourceIdByTypeName(type.getName());
            }
        }
        return 0;
    }

    @Override
    public void setContentVisibility(@NonNull View aView, int aPosition, int aVisibility) {
        // восстановить видимость можно сбросив индекс "показываемого заголовока"
        // если выставлена видимость в не 0, значит нужно скрыть
        mVisibleContentHeaderIdx = (aVisibility == 0) ? aPosition : -1;
        View contentHeader = aView.findViewById(R.id.liveHeaderContainer);
        if (contentHeader != null) {
            contentHeader.setVisibility(mVisibleContentHeaderIdx == -1 ? View.INVISIBLE : View.VISIBLE);
        }
        // The header value columns of the groups that fit are made VISIBLE here whatever
        // aVisibility is, using the count from the last getView call.
        hideNotVisibleHeader(aView, View.VISIBLE);
    }

    /**
     * Caches the view lookups for an event row; a field whose view is not part of the current
     * orientation and device variant is null.
     */
    private static class ViewHolder {
        final LinearLayout rootView;

        final View eventRateContainer;

        final LSOutcomeView eventOutcome0;
        final LSOutcomeView eventOutcome1;
        final LSOutcomeView eventOutcome2;

        final TextView eventTeam1View;
        final TextView eventTeam2View;
        final ImageView eventTeam1Emblem;
        final ImageView eventTeam2Emblem;
        final TextView eventTimeView;
        final TextView eventLiveView;
        final View eventVideoView;
        final ImageButton btnFavorite;
        final ImageButton btnCalendar;

        final TextView eventScoreTeam1View;
        final TextView eventScoreTeam2View;
        final TextView statusView;

        final LSOutcomeView eventTotalAd;
        final LSOutcomeView eventTotal1;
        final LSOutcomeView eventTotal2;

        final LSOutcomeView eventDbl0;
        final LSOutcomeView eventDbl1;
        final LSOutcomeView eventDbl2;

        final LSOutcomeView eventFora1;
        final LSOutcomeView eventForaAd1;
        final LSOutcomeView eventFora2;
        final LSOutcomeView eventForaAd2;


        public ViewHolder(View aRootView, int aOrientation, boolean aTablet) {
            // Cast to LinearLayout because enabled() walks this container's children.
            rootView = (LinearLayout) aRootView.findViewById(R.id.linear_topic);

            eventRateContainer = aRootView.findViewById(R.id.eventRateContainer);

            eventOutcome0 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome0);
            eventOutcome1 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome1);
            eventOutcome2 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome2);

            eventTeam1View = (TextView) aRootView.findViewById(R.id.event_title1);
            eventTeam2View = (TextView) aRootView.findViewById(R.id.event_title2);
            eventTeam1Emblem = (ImageView) aRootView.findViewById(R.id.event_image1);
            eventTeam2Emblem = (ImageView) aRootView.findViewById(R.id.event_image2);
            eventTimeView = (TextView) aRootView.findViewById(R.id.event_time);
            eventLiveView = (TextView) aRootView.findViewById(R.id.event_is_live);
            eventVideoView = aRootView.findViewById(R.id.event_is_video);
            btnFavorite = (ImageButton) aRootView.findViewById(R.id.eventFavoriteBtn);
            btnCalendar = (ImageButton) aRootView.findViewById(R.id.eventCalendarBtn);

            eventScoreTeam1View = (TextView) aRootView.findViewById(R.id.eventScoreTeam1View);
            eventScoreTeam2View = (TextView) aRootView.findViewById(R.id.eventScoreTeam2View);
            statusView = (TextView) aRootView.findViewById(R.id.eventStatusView);

            // Totals exist in landscape or on a tablet, double chance only on a tablet, and fora
            // only on a tablet in landscape; these rules match the checks in getView, buildBlock
            // and isNeedReLayout.
            if (aOrientation == Configuration.ORIENTATION_LANDSCAPE || aTablet) {
                eventTotalAd = (LSOutcomeView) aRootView.findViewById(R.id.eventTotalAd);
                eventTotal1 = (LSOutcomeView) aRootView.findViewById(R.id.eventTotal1);
                eventTotal2 = (LSOutcomeView) aRootView.findViewById(R.id.eventTotal2);
            } else {
                eventTotalAd =
                eventTotal1 =
                eventTotal2 = null;
            }

            if (aTablet) {
                eventDbl0 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl0);
                eventDbl1 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl1);
                eventDbl2 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl2);
            } else {
                eventDbl0 =
                eventDbl1 =
                eventDbl2 = null;
            }

            if (aTablet && aOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                eventFora1 = (LSOutcomeView) aRootView.findViewById(R.id.eventFora1);
                eventForaAd1 = (LSOutcomeView) aRootView.findViewById(R.id.eventForaAd1);
                eventFora2 = (LSOutcomeView) aRootView.findViewById(R.id.eventFora2);
                eventForaAd2 = (LSOutcomeView) aRootView.findViewById(R.id.eventForaAd2);
            } else {
                eventFora1 =
                eventForaAd1 =
                eventFora2 =
                eventForaAd2 = null;
            }
        }
    }
}
