/*
 * Holds SQL text for reading empMaster rows. A list query is built as getStakeholderList1, then
 * getStakeholderList2 only when filtering, then getStakeholderList3, so ORDER BY stays last. The
 * leading and trailing spaces in each fragment keep the joined words apart.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlStakeholder : MdlBase {
	companion object {
		/**
		 * Binds rgId twice: first to pick that id's recommendData rows, then to leave its own
		 * empMaster row out. The LEFT JOIN keeps employees who have no matching recommendation
		 * row.
		 */
		const val getStakeholderList1 = "" +
				"SELECT" +
						"     em.rgId AS _id       " +
						",em.comID             " +
						",em.empName           " +
						",em.comName           " +
						",em.sectionName       " +
						",em.profileImage    " +
				"FROM empMaster AS em  " +
				"LEFT JOIN (SELECT targetId, recommendCount                " +
				"FROM recommendData                          " +
				"WHERE rgId = ?                                 " +
				"AND deleted = '0'                        " +
				") AS rd ON rd.targetId = em.rgId   " +
				"WHERE em.deleted = '0'    " +
				"AND em.rgId != ?     " +
				""

		/**
		 * Binds the same search pattern four times. The parentheses keep the OR group inside the
		 * deleted and rgId filters.
		 */
		const val getStakeholderList2 = "" +
				" AND ( comName     LIKE ?   " +
				"OR   empName     LIKE ?   " +
				"OR   empNameKana LIKE ?   " +
				"OR   sectionName LIKE ?    " +
				") " +
				""

		/**
		 * Rows with equal recommendCount fall back to ascending rgId.
		 */
		const val getStakeholderList3 = "" +
				"ORDER BY rd.recommendCount DESC, em.rgId ; " +
				""

		const val getStakeholderDetails = "" +
				"SELECT    rgId                       " +
						",comID                     " +
						",empName                   " +
						",sectionName               " +
						",comName                   " +
						",profileImage              " +
						",studiedAt                 " +
						",birth                     " +
						",empAddressEasy            " +
						",birthPlace                " +
						",phoneNoCom                " +
						",phoneNoComMobile          " +
						",phoneNoHome               " +
						",phoneNoHomeMobile         " +
						",sipId                     " +
						",positionName              " +
						",selfIntroduction        " +
				"FROM empMaster     " +
				"WHERE rgId = ?      " +
				"AND deleted = '0'  " +
				"; " +
				""

		/**
		 * Returns every non-deleted row that shares the given sipId.
		 */
		const val getStakeHolderDetailsSipId = "" +
				"SELECT     " +
						"rgId             " +
						",comID            " +
						",empName          " +
						",sectionName      " +
						",comName          " +
						",profileImage     " +
						",sipId          " +
				"FROM empMaster    " +
				"WHERE sipId = ?     " +
				"AND deleted = '0'  " +
				"; " +
				""
	}
}
