/*
 * Shared string keys for local broadcast actions and intent extras, plus one int code, so senders
 * and receivers agree on exact values.
 */
package com.seldatix.stash;

public class IDs {
    public static final int OVERHEATED       = 1;

    public static final String COUNTER       = "Count";
    public static final String UPDATE        = "Update";
    public static final String ALARM         = "com.seldatix.stash.Alarm";
    public static final String MESSAGE_ID    = "Message_ID";
    public static final String STASH_ID      = "Stash_ID";
    public static final String TITLE         = "Title";

    /**
     * Action names. IntentFilter matches by exact string, so two actions sharing a value would
     * reach each other's receivers. For example, GET_ITEMS and GET_QTY requests are sent while
     * receivers wait on ITEMS_LIST and ITEM_QTY.
     */
    public static final String GET_STASHES   = "Get_stashes";
    public static final String ITEM_QTY      = "Item_Qty";
    public static final String ITEMS_LIST    = "Items_list";
    public static final String CUR_STASHES   = "Stashes_list";
    public static final String NEW_STASH     = "New_stash";
    public static final String OPEN_STASH    = "Open_stash";
    public static final String OPENED_STASH  = "Opened_stash";
    public static final String SHOW_STASH    = "Show_stash";
    public static final String RESET_DIST    = "Rst_dist";
    public static final String DISMISS       = "Dismiss";
    public static final String APPLY_ITEM    = "Apply_item";
    public static final String BOOST_STASH   = "Boost_stash";
    public static final String GET_LOCATION  = "Get_location";
    public static final String GET_ITEMS     = "Get_items";
    public static final String GET_QTY       = "Get_Qty";
    public static final String SET_QTY       = "Set_Qty";

    /**
     * Extra keys are kept apart from action names, so a key may equal an action string without a
     * clash. A key must match exactly between putExtra and the get call, or the getter returns
     * null or its default.
     */
    public static final String ITEM_ID       = "Item_ID";
    public static final String ITEM_MASK     = "Item_mask";
    public static final String ITEMS         = "Items";
    public static final String STASH         = "Stash";
    public static final String STASHES       = "Stashes";
    public static final String STASH_STATUS  = "Stash_status";
    public static final String LOCATION      = "Location";
    public static final String SHARED_PREFS  = "Shared";
    public static final String QTY           = "Qty";
    public static final String STALKER       = "Stalker";

    public static final String ANSWER        = "Answer";
    public static final String QUESTION      = "Question";
    public static final String ALERT         = "Alert";
    public static final String MESSAGE       = "Message";
    public static final String ICON_ID       = "Icon_ID";
    public static final String NOTE          = "Note";
}
