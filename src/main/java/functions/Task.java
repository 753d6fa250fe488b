package functions;

public interface Task {
    Object call();
}
