/*
 * Zip combiner with the same rule: it takes the class list first and the user second, and returns
 * a Pair with the user first.
 */
package com.ll100.leaf.ui.teacher_me

import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.model.SchoolClass
import io.reactivex.functions.BiFunction

object PairUserClazzesCombinerAlt : BiFunction<List<SchoolClass>, UserProfile, Pair<UserProfile, List<SchoolClass>>> {
    override fun apply(clazzes: List<SchoolClass>, user: UserProfile): Pair<UserProfile, List<SchoolClass>> {
        return Pair(user, clazzes)
    }
}
