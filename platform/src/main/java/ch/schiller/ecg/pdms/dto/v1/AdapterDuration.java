package ch.schiller.ecg.pdms.dto.v1;

public class AdapterDuration {
}
