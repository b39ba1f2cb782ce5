package app.activitytab;

import android.app.LocalActivityManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Implementación de la clase abstracta LocalActivityFragment. Fragmento que aloja actividades
 * mediante un LocalActivityManager y le propaga los eventos de su ciclo de vida.
 *
 */

public abstract class LocalActivityFragment extends Fragment {

    // LocalActivityManager inicializado en el onCreate del fragment.
    public LocalActivityManager localActivityManager;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Informamos al LocalActivityManager para que se encargue de destruir las actividades alojadas.
        localActivityManager.dispatchDestroy(getActivity().isFinishing());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Informamos al LocalActivityManager para que se encargue de hacer pausa a las actividades alojadas.
        localActivityManager.dispatchPause(getActivity().isFinishing());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Informamos al LocalActivityManager para que se encargue de reanudar las actividades alojadas.
        localActivityManager.dispatchResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Informamos al LocalActivityManager para que se encargue de parar las actividades alojadas.
        localActivityManager.dispatchStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager needs the host activity, which is only available once the fragment is
        // attached.
        super.onCreate(savedInstanceState);

        Bundle localActivityManagerState = null;
        if (savedInstanceState != null) {
            // Se reestablece el estado del LocalActivityManager, ya que se ha cargado un estado
            // previo del fragment.
            localActivityManagerState = savedInstanceState.getBundle("localActivityManagerState");
        }
        // Se inicializa el LocalActivityManager y se crean las subvistas.
        localActivityManager = new LocalActivityManager(getActivity(), true);
        // A null state creates the hosted activities fresh; a saved bundle restores them.
        localActivityManager.dispatchCreate(localActivityManagerState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Se guarda el estado del LocalActivityManager, para poder reestablecerlo en caso de
        // destrucción y reanudación del fragment por parte del sistema operativo.
        outState.putBundle("localActivityManagerState", localActivityManager.saveInstanceState());
    }

}
