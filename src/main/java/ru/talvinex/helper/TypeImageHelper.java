/*
 * Maps uppercase sport type names to drawable resource IDs for their icons, falling back to the
 * default icon for any name not in the table. The table is filled once when the class loads and is
 * read only through an exact string lookup, so callers must pass the type name exactly as it is
 * written in the keys.
 */
package ru.talvinex.helper;

import java.util.HashMap;
import java.util.Map;

import ru.talvinex.R;

public final class TypeImageHelper {
    /**
     * Filled by an instance initializer of an anonymous HashMap subclass; the map is public and
     * mutable, so other code can add or replace entries at runtime. Keys match whole strings, case
     * and spaces included: "ICE HOCKEY" finds the hockey icon, "Ice Hockey" does not.
     */
    public static final Map<String, Integer> mImages = new HashMap<String, Integer>() {{
        put("AM.FOOTBALL", R.drawable.icon_americanfootball);
        put("BASEBALL", R.drawable.icon_baseball);
        put("BASKETBALL", R.drawable.icon_basketball);
        put("BIATHLON", R.drawable.icon_biatlon);
        put("BOXING", R.drawable.icon_boxing);
        put("CHESS", R.drawable.icon_chess);
        put("GOLF", R.drawable.icon_golf);
        put("HANDBALL", R.drawable.icon_gandball);
        put("ICE HOCKEY", R.drawable.icon_hockey);
        put("SNOOKER", R.drawable.icon_snooker);
        put("SOCCER", R.drawable.icon_football);
        put("TENNIS", R.drawable.icon_tennis);
        put("AUTO-MOTO", R.drawable.icon_formula1);
        put("VOLLEYBALL", R.drawable.icon_valeyball);
        put("FUTZAL", R.drawable.icon_futsal);
        put("TELEIGRA", R.drawable.icon_tv_game);
        put("WATER POLO", R.drawable.icon_water_polo);
        put("BEACH SOCCER", R.drawable.icon_sand_football);
        put("BEACH HANDBALL", R.drawable.icon_beach_handball);
        put("ARCHERY", R.drawable.icon_archery);
        put("ATHLETICS", R.drawable.icon_athletics);
        put("BADMINTON", R.drawable.icon_batminton);
        put("CYCLING", R.drawable.icon_bicycle_ride);
        put("FENCING", R.drawable.icon_fencing);
        put("SHOOTING", R.drawable.icon_shooting);
        put("CANOEING", R.drawable.icon_canoeing);
        put("ROWING", R.drawable.icon_rowing);
        put("DIVING", R.drawable.icon_diving);
        put("FIELD HOCKEY", R.drawable.icon_grass_hockey);
        put("ARTISTIC GIMNASTICS", R.drawable.icon_artistic_gimnastics);
        put("JUDO", R.drawable.icon_judo);
        put("OLIMPIC GAMES", R.drawable.icon_olimpic_games);
        put("SOFTBALL", R.drawable.icon_softball);
        put("SWIMMING", R.drawable.icon_swimming);
        put("GR WRESTLING", R.drawable.icon_gr_wrestling);
        put("WRESTLING", R.drawable.icon_wrestling);
        put("TAEKWONDO", R.drawable.icon_taekwondo);
        put("RHYTHMIC", R.drawable.icon_rhythmic);
        // Shares the swimming icon rather than having its own.
        put("SINCHRONIZED SWIMMING", R.drawable.icon_swimming);
        put("WEIGHTLIFTING", R.drawable.icon_weightlifting);
        put("TABLE TENNIS", R.drawable.icon_table_tennis);
        put("SAILING", R.drawable.icon_sailing);
        put("BOULING", R.drawable.icon_bowling);
        // Maps explicitly to the default icon, the same ID an unlisted name receives.
        put("RAZNOE", R.drawable.icon_default);
        put("BANDY", R.drawable.icon_bandy);
        put("SKI", R.drawable.icon_ski);
        put("SQWOSH", R.drawable.icon_sqwosh);
        put("FLOORBALL", R.drawable.icon_floorball);
        put("SKATE", R.drawable.icon_skate);
        put("AUSSIE RULES", R.drawable.icon_australianfootball);
        put("CURLING", R.drawable.icon_curling);
        put("CRIKET", R.drawable.icon_cricket);
        put("BEACH VOLLEY", R.drawable.icon_sand_valeyball);
        put("BOWLS", R.drawable.icon_bowls);
        put("MARTIAL ARTS", R.drawable.icon_martial_arts);
        put("ALPINE SKIING", R.drawable.icon_alpine_skiing);
        // Each rugby variant needs its own key, since lookup does no prefix matching; all four
        // share one icon.
        put("RUGBY UNION", R.drawable.icon_rugby);
        put("RUGBY LEAGUE", R.drawable.icon_rugby);
        put("RUGBY 7", R.drawable.icon_rugby);
        put("RUGBY", R.drawable.icon_rugby);
        put("INDOORHOCKEY", R.drawable.icon_hockeyball);
        put("FIGURE SKATING", R.drawable.icon_figure_skating);
        put("BOBSLEIGH", R.drawable.icon_bobsleigh);
        put("FREESTYLE SKIING", R.drawable.icon_freestyle_skiing);
        put("LUGE", R.drawable.icon_luge);
        put("NORDIC COMBINED", R.drawable.icon_nordic_combined);
        put("SHORT TRACK", R.drawable.icon_short_track);
        put("SKELETON", R.drawable.icon_skeleton);
        put("SKI JUMPING", R.drawable.icon_skijumping);
        put("SNOWBOARD", R.drawable.icon_snowboard);
        put("HORSERACE", R.drawable.icon_horse_racing);
        put("NETBALL", R.drawable.icon_netball);
        // The whole string is the key, so the suffix after the dot is not stripped; this entry
        // reuses the football icon.
        put("SOCCER.OUTRIGHTS", R.drawable.icon_football);
        put("ELECTIONS_GD_2011", R.drawable.icon_default);
        put("VFL", R.drawable.icon_default);
        // Both political keys share one icon.
        put("ELECTIONS", R.drawable.icon_politics);
        put("POLITICS", R.drawable.icon_politics);
        put("DARTS", R.drawable.icon_darts);
        put("CYBERSPORT", R.drawable.icon_e_sport);
        put("POKER", R.drawable.icon_cards);
        put("SHOW_BUSINESS", R.drawable.icon_showbusiness);
    }};

    public static int getResourceIdByTypeName(final String name) {
        // containsKey then get; a null name is not a key, so it falls to the default as well. For
        // example "CURLING" yields icon_curling and "curling" yields icon_default.
        return (mImages.containsKey(name) ? mImages.get(name) : R.drawable.icon_default);
    }
}
