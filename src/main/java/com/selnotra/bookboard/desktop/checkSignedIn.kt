/*
 * Asks a QrLogin on the store directory for any still-signed-in Account.
 */
package com.selnotra.bookboard.desktop

fun AppModel.checkSignedIn(): Account? = QrLogin(store.dir).stillSignedIn()
