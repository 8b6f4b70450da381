package com.linecorp.shopping_flutter.shopping_note.domain.use_case

import com.linecorp.shopping_flutter.shopping_note.adapter.gateway.ShoppingNoteRepositoryImpl

/**
 * Holds the repository and declares no operations of its own.
 */
class UpdateShoppingNoteMemoUseCase(val repository: ShoppingNoteRepositoryImpl)
