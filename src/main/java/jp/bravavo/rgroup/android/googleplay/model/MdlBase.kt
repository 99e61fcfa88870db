/*
 * Holds one server query that selects schedule, bulletinBoard, mail and chat from
 * GetNewArrivalsCount, taking two numbered parameters, @1 and @2.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlBase {

    companion object {
        //server
        const val srvGetNewArrivalsCount =
            "SELECT      " +
                    "schedule           " +
                    ",bulletinBoard      " +
                    ",mail               " +
                    ",chat            " +
                    "FROM [dbo].[GetNewArrivalsCount](@1, @2) "
    }
}
