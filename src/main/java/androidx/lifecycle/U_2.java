/*
 * Implementers return a ViewModel for the requested class, with or without CreationExtras; neither
 * method has a default.
 */
package androidx.lifecycle;

import viewmodel.CreationExtras;

/** lifecycle-viewmodel's ViewModelProvider.Factory (2.5): e is create(Class), l create(Class, CreationExtras). */
public interface U_2 {
    ViewModel e(Class modelClass);

    ViewModel l(Class modelClass, CreationExtras extras);
}
