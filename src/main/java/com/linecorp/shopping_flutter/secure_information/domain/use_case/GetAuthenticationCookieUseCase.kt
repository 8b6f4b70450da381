/*
 * Reads the stored login cookie through the repository, returning null when none is stored or it
 * does not decode.
 */
package com.linecorp.shopping_flutter.secure_information.domain.use_case

import com.linecorp.shopping_flutter.secure_information.adapter.SecureInformationRepositoryImpl
import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie

class GetAuthenticationCookieUseCase(val repository: SecureInformationRepositoryImpl) {
    operator fun invoke(): AuthenticationCookie? = repository.getAuthenticationCookie()
}
