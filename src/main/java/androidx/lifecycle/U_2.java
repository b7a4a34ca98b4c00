package androidx.lifecycle;

import viewmodel.CreationExtras;

/** lifecycle-viewmodel's ViewModelProvider.Factory (2.5): e is create(Class), l create(Class, CreationExtras). */
public interface U_2 {
    Q_2 e(Class modelClass);

    Q_2 l(Class modelClass, CreationExtras extras);
}
