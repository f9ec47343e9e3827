/*
 * Builds URL query strings of "filter" parameters from a topic's events for line requests.
 * getLightFilter joins one parameter per sorted event with "&". getFullFilter walks each event's
 * blocks and groups and prefixes every parameter with "&". Both return an empty string for a null
 * or childless topic.
 */
package ru.talvinex.utils;

import java.util.List;

import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Topic;

public final class LineFilterUtils {

    /**
     * Example: sorted events with nids 5 and 7 give "filter=5_2&filter=7_2". The last item is
     * compared by reference, so no trailing "&" is added.
     */
    public static String getLightFilter(Topic topic) {
        StringBuilder filter = new StringBuilder();

        if ((topic != null) && topic.hasChildren()) {
            final List<Event> sorted = topic.getSortedChildren();

            Event lastItem = sorted.get(sorted.size() - 1);

            for (Event event : sorted) {
                filter.append("filter=").append(event.getNid()).append("_2");
                if (lastItem != event) {
                    filter.append("&");
                }
            }
        }

        return filter.toString();
    }

    /**
     * @return текстовая строка с параметрами фильтра, который нужно добавить к URL при запросе полной линии.
     */
    public static String getFullFilter(Topic topic) {
        StringBuilder filter = new StringBuilder();

        if ((topic != null) && topic.hasChildren()) {
            for (Event event : topic.getChildren()) {
                // Events without blocks add nothing.
                boolean lengthMoreThanZero = !event.getBlocks().isEmpty();
                if (lengthMoreThanZero) {
                    for (Block block : event.getBlocks()) {
                        // In a full-time block every win group is added, but only the first total,
                        // fora and double group in sorted order.
                        if (block.isFullTime()) {
                            if (block.hasChildren()) {
                                boolean isTotalAdded = false;
                                boolean isForaAdded = false;
                                boolean isDblAdded = false;
                                for (Group group : block.getSortedChildren()) {

                                    if (group.isWin()) {
                                        filter.append("&filter=").append(group.getNid());
                                    }
                                    if (group.isTotal() && !isTotalAdded) {
                                        isTotalAdded = true;
                                        filter.append("&filter=").append(group.getNid());
                                    }
                                    if (group.isFora() && !isForaAdded) {
                                        isForaAdded = true;
                                        filter.append("&filter=").append(group.getNid());
                                    }
                                    if (group.isDouble() && !isDblAdded) {
                                        isDblAdded = true;
                                        filter.append("&filter=").append(group.getNid());
                                    }
                                }
                            }
                            // Stops scanning this event's remaining blocks, even when the
                            // full-time block has no groups.
                            break;
                        }
                        // Each block before the full-time one adds its special group nid or the
                        // event nid. Example: blocks [regular, full-time with groups win A, total
                        // B, total C] for event E give "&filter=E&filter=A&filter=B".
                        if (block.isSpecialCase()) {
                            filter.append("&filter=").append(block.getSpecialGroup().getNid());
                        } else {
                            filter.append("&filter=").append(event.getNid());
                        }
                    }
                }
            }
        }

        return filter.toString();
    }
}
