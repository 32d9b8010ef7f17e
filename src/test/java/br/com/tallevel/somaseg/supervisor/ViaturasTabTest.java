package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViaturasTabTest extends ComServidor {

    @Test
    public void alterarRegiaoLevaUnidadesComZonasNoParcel() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        linha(main, R.id.expand_list_viaturas, "0101").findViewById(R.id.btnAlterarRegiao).performClick();
        confirmar();

        // A device parcels the Intent on startActivity; Robolectric doesn't, so parcel it here.
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        AlterarRegiaoUnidadeActivity alterar = Robolectric.buildActivity(AlterarRegiaoUnidadeActivity.class, intent).setup().get();
        assertEquals("Viatura VTR-01", ((TextView) alterar.findViewById(R.id.titulo_activity_alterar_encaminhar_unidade)).getText().toString());
    }
}
