/*
 * Six constants whose fixed order the numbering in ValueKindSwitch depends on.
 */
package com.apptimize;

// Kind of a ChangeProcessor task; ValueKindSwitch maps each to its case (1 save primary … 6 nothing).
enum ValueKind {
    SAVE_PRIMARY, ENTER_SECONDARY, LEAVE_SECONDARY, STATE_CHANGED, UPDATE, NONE
}
