/*
 * Forwards to the repository, so callers get the fresh config, the stored one, or every toggle
 * off.
 */
package com.linecorp.shopping_flutter.config.domain.use_case

import com.linecorp.shopping_flutter.config.adapter.gateway.LandPressConfigRepositoryImpl
import com.linecorp.shopping_flutter.config.domain.entity.LandPressConfig

class GetLandPressConfigUseCase(val repository: LandPressConfigRepositoryImpl) {
    suspend operator fun invoke(): LandPressConfig = repository.getLandPressConfig()
}
