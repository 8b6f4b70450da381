/*
 * Builds SharePreviewViewModel by hand for ViewModelProvider, wiring its four use cases from
 * concrete preference storage, repository and API service classes. Each create call constructs a
 * fresh dependency graph: land press config reads through app-private shared preferences and an
 * API service from ApiServiceProvider, secure information goes through its own preference storage,
 * and one shopping note repository backs both the add and the memo-update use cases. Any other
 * requested class is rejected.
 */
package com.linecorp.shopping_flutter.share_preview.adapter.presenter

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.linecorp.shopping_flutter.common.ApiServiceProvider
import com.linecorp.shopping_flutter.config.adapter.gateway.LandPressConfigRepositoryImpl
import com.linecorp.shopping_flutter.config.domain.use_case.GetLandPressConfigUseCase
import com.linecorp.shopping_flutter.config.framework.preference.LandPressPreferenceStorageImpl
import com.linecorp.shopping_flutter.secure_information.adapter.SecureInformationRepositoryImpl
import com.linecorp.shopping_flutter.secure_information.domain.use_case.GetAuthenticationCookieUseCase
import com.linecorp.shopping_flutter.secure_information.framework.preference.SecureInformationPreferenceStorageImpl
import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.ShoppingNoteRepositoryImpl
import com.linecorp.shopping_flutter.shopping_note.domain.use_case.AddShoppingNoteUseCase
import com.linecorp.shopping_flutter.shopping_note.domain.use_case.UpdateShoppingNoteMemoUseCase
import com.linecorp.shopping_flutter.shopping_note.framework.api.ShoppingNoteApiServiceImpl

/**
 * The context is used only to open the two preference stores built in create; nothing created
 * there is cached between calls.
 */
class SharePreviewViewModelFactory(
    private val applicationContext: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts SharePreviewViewModel itself or any of its supertypes, e.g.
        // ViewModel::class.java, so the unchecked cast on the return holds for every class that
        // passes.
        if (modelClass.isAssignableFrom(SharePreviewViewModel::class.java)) {
            // LandPressConfig Use Case
            val landPressPrefs = LandPressPreferenceStorageImpl(
                applicationContext.getSharedPreferences("native_land_press_config_prefs", Context.MODE_PRIVATE)
            )
            // The prefs above use a private file named native_land_press_config_prefs.
            val landPressConfigRepository = LandPressConfigRepositoryImpl(
                landPressConfigApiService = ApiServiceProvider.landPressConfigApiService,
                landPressPreferenceStorage = landPressPrefs
            )
            val getLandPressConfigUseCase = GetLandPressConfigUseCase(landPressConfigRepository)

            // Secure Information Use Case
            val secureInformationPrefs =
                SecureInformationPreferenceStorageImpl(applicationContext)
            val secureInformationRepository =
                SecureInformationRepositoryImpl(secureInformationPrefs)
            val getAuthenticationCookieUseCase =
                GetAuthenticationCookieUseCase(secureInformationRepository)

            // Shopping Note Use Case
            val shoppingNoteRepository = ShoppingNoteRepositoryImpl(
                apiService = ShoppingNoteApiServiceImpl()
            )
            // Both note use cases get this one repository instance, so they share a single
            // ShoppingNoteApiServiceImpl.
            val addShoppingNoteUseCase = AddShoppingNoteUseCase(
                shoppingNoteRepository
            )
            val updateShoppingNoteMemoUseCase = UpdateShoppingNoteMemoUseCase(
                shoppingNoteRepository
            )

            return SharePreviewViewModel(
                getLandPressConfigUseCase = getLandPressConfigUseCase,
                getAuthenticationCookieUseCase = getAuthenticationCookieUseCase,
                addShoppingNoteUseCase = addShoppingNoteUseCase,
                updateShoppingNoteMemoUseCase = updateShoppingNoteMemoUseCase
            ) as T
        }
        // Reached for any class not assignable from SharePreviewViewModel, so asking this factory
        // for another ViewModel fails at runtime.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
