/*
 * Groups the collaborators a view model is built from: a repository, a license service, a flag for
 * running startup tasks, and the dispatcher for IO work. production() wires the real database
 * DAOs, the credential store and the backend license service, and leaves the flag and dispatcher
 * at their defaults.
 */
package com.norronix.app

import android.app.Application
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.DataRepository
import com.norronix.app.networking.BackendLicenseService
import com.norronix.app.networking.LicenseService
import com.norronix.app.security.ProviderCredentialStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class AkiViewModelDependencies(
    val repository: DataRepository,
    val licenseService: LicenseService,
    val runStartupTasks: Boolean = true,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        fun production(application: Application): AkiViewModelDependencies {
            // The database is obtained through the application context, and its two DAOs feed a
            // single DataRepository.
            val database = AkiDatabase.getDatabase(application)
            return AkiViewModelDependencies(
                repository = DataRepository(
                    database.akiDao(),
                    database.providerRefreshEventDao(),
                    ProviderCredentialStore(application),
                ),
                licenseService = BackendLicenseService(),
            )
        }
    }
}
