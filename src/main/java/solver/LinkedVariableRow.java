/*
 * Holds one sparse row of float coefficients keyed by variable id, as a singly linked list
 * threaded through three parallel arrays. variableIds, values and nextIndices share a slot index;
 * head is the first slot and -1 ends the list. add and put insert after the last node with a
 * smaller id, so the list stays in ascending id order once it starts that way. New entries
 * increment the variable's usageInRowCount and call addToRow; removals decrement it and call
 * removeFromRow when removeFromDefinition is set. Slots are handed out upward through tail, freed
 * ones are reused, and the arrays double when none is free.
 */
package solver;

import java.util.Arrays;

public class LinkedVariableRow implements SolverSystem.SolverRow {
    /**
     * Coefficients and increments strictly between -0.001 and 0.001 count as zero.
     */
    private static float epsilon = 0.001f;
    int size = 0;

    /**
     * Current length of the three arrays; it doubles on growth, so a ninth entry into a full row
     * of eight moves it to 16 slots.
     */
    private int capacity = 8;
    private SolverVariable pivotVariable = null;
    private int[] variableIds = new int[capacity];
    private int[] nextIndices = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * Slot of the first entry, or -1 when the row is empty.
     */
    private int head = -1;
    /**
     * Highest slot handed out so far, or the last slot once full. While full, it moves back to a
     * freed slot so that slot is tried next.
     */
    private int tail = -1;
    /**
     * Set once tail reaches the array end; from then on new slots come from freed ones or from
     * growth.
     */
    private boolean full = false;

    private final SolverSystem system;

    protected final SolverVariables variables;

    LinkedVariableRow(SolverSystem solverSystem, SolverVariables solverVariables) {
        this.system = solverSystem;
        this.variables = solverVariables;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void add(SolverVariable v, float value, boolean removeFromDefinition) {
        // Example: adding 0.0005 is ignored outright.
        if (value > -epsilon && value < epsilon) {
            return;
        }
        // An empty row always restarts at slot 0.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.usageInRowCount++;
            v.addToRow(system);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }

        int current = head;
        int previous = -1;
        // A matching entry absorbs the increment. Otherwise previous ends at the last node with a
        // smaller id, which is the insertion point. The count limit stops the walk after size
        // nodes.
        for (int i = 0; current != -1 && (i < size); i++) {
            if (variableIds[current] == v.id) {
                float newValue = values[current] + value;
                // Example: 0.5 plus -0.4995 leaves 0.0005, which snaps to 0 and unlinks the entry.
                if (newValue > -epsilon && newValue < epsilon) {
                    newValue = 0;
                }
                values[current] = newValue;
                if (newValue == 0) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }

                    if (removeFromDefinition) {
                        v.removeFromRow(system);
                    }

                    if (full) {
                        tail = current;
                    }

                    v.usageInRowCount--;
                    size--;
                }
                return;
            }

            if (variableIds[current] < v.id) {
                previous = current;
            }
            current = nextIndices[current];
        }

        // The new slot is the one after tail, or, when full, tail itself if it was freed and
        // otherwise past the end. Past the end, the first slot marked -1 is used if size shows one
        // is free. Only when none is found do the arrays grow, and the new slot is then the old
        // length.
        int availableSlot = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableSlot = variableIds.length;
            } else {
                availableSlot = tail;
            }
        }
        if (availableSlot >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableSlot = i;
                    break;
                }
            }
        }

        // Arrays.copyOf keeps the existing slots and links, so head and nextIndices stay valid
        // after growth.
        if (availableSlot >= variableIds.length) {
            availableSlot = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableSlot - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[availableSlot] = v.id;
        values[availableSlot] = value;
        // Linking after previous keeps ids ascending; with no smaller id, the entry becomes the
        // new head.
        if (previous != -1) {
            nextIndices[availableSlot] = nextIndices[previous];
            nextIndices[previous] = availableSlot;

        } else {
            nextIndices[availableSlot] = head;
            head = availableSlot;
        }

        v.usageInRowCount++;
        v.addToRow(system);

        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Walks index nodes from head, so cost grows with position; an index at or past size yields
     * null.
     */
    @Override
    public SolverVariable getVariable(int index) {
        int current = head;
        int counter = 0;
        while (current != -1 && (counter < size)) {
            if (counter == index) {
                return variables.indexedVariables[variableIds[current]];
            }
            current = nextIndices[current];
            counter++;
        }
        return null;
    }

    /**
     * Calls removeFromRow for each listed variable found in indexedVariables, then resets head,
     * tail, full and size. The array contents stay and are overwritten by later inserts.
     */
    @Override
    public final void clear() {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            SolverVariable v = variables.indexedVariables[variableIds[current]];
            if (v != null) {
                v.removeFromRow(system);
            }
            current = nextIndices[current];
            count++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public void invert() {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            values[current] *= -1;
            current = nextIndices[current];
            count++;
        }
    }

    /**
     * Same walk as getVariable; an index out of range gives 0.
     */
    @Override
    public float getValueAt(int index) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            if (count == index) {
                return values[current];
            }
            current = nextIndices[current];
            count++;
        }
        return 0;
    }

    /**
     * Returns the removed coefficient, or 0 when the variable isn't in the row. The pivot
     * reference is dropped first even in that case. The freed slot is marked -1 so later inserts
     * can reuse it.
     */
    @Override
    public final float remove(SolverVariable variable, boolean removeFromDefinition) {
        if (pivotVariable == variable) {
            pivotVariable = null;
        }
        if (head == -1) {
            return 0;
        }
        int current = head;
        int previous = -1;
        int count = 0;
        while (current != -1 && count < size) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (removeFromDefinition) {
                    variable.removeFromRow(system);
                }
                variable.usageInRowCount--;
                size--;
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
            count++;
        }
        return 0;
    }

    /**
     * Sets rather than adds. An exact 0 removes the entry through remove, detaching it from the
     * system; any other value, however small, overwrites or inserts with no epsilon check.
     */
    @Override
    public final void put(SolverVariable v, float value) {
        if (value == 0) {
            remove(v, true);
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.usageInRowCount++;
            v.addToRow(system);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }

        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && (i < size); i++) {
            if (variableIds[current] == v.id) {
                values[current] = value;
                return;
            }

            if (variableIds[current] < v.id) {
                previous = current;
            }
            current = nextIndices[current];
        }

        int availableSlot = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableSlot = variableIds.length;
            } else {
                availableSlot = tail;
            }
        }
        if (availableSlot >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableSlot = i;
                    break;
                }
            }
        }

        if (availableSlot >= variableIds.length) {
            availableSlot = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableSlot - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[availableSlot] = v.id;
        values[availableSlot] = value;
        if (previous != -1) {
            nextIndices[availableSlot] = nextIndices[previous];
            nextIndices[previous] = availableSlot;

        } else {
            nextIndices[availableSlot] = head;
            head = availableSlot;
        }

        v.usageInRowCount++;
        v.addToRow(system);

        size++;
        if (!full) {
            tail++;
        }
        // Filling every slot also marks the row full, even before tail reaches the end.
        if (size >= variableIds.length) {
            full = true;
        }

        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public boolean contains(SolverVariable variable) {
        if (head == -1) {
            return false;
        }
        int current = head;
        int counter = 0;
        while (current != -1 && (counter < size)) {
            if (variableIds[current] == variable.id) {
                return true;
            }
            current = nextIndices[current];
            counter++;
        }
        return false;
    }

    /**
     * Returns 0 when the variable isn't in the row.
     */
    @Override
    public final float get(SolverVariable v) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                return values[current];
            }
            current = nextIndices[current];
            count++;
        }
        return 0;
    }

    /**
     * Divides every coefficient by v. A zero divisor gives infinities or NaN under float rules,
     * and results aren't checked against epsilon.
     */
    @Override
    public void divide(float v) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            values[current] /= v;
            current = nextIndices[current];
            count++;
        }
    }

    /**
     * Substitutes a definition for system.variable: its coefficient c is removed, and c times each
     * coefficient of the row system.variables is added. Example: x at 2 with definition a 3, b -1
     * adds a 6 and b -2 and returns 2.
     */
    @Override
    public float updateFromRow(SolverSystem system, boolean removeFromDefinition) {
        float value = get(system.variable);
        remove(system.variable, removeFromDefinition);
        SolverSystem.SolverRow definition = system.variables;
        int definitionSize = definition.size();
        for (int i = 0; i < definitionSize; i++) {
            SolverVariable v = definition.getVariable(i);
            float constantValue = definition.get(v);
            float amount = constantValue * value;
            add(v, amount, removeFromDefinition);
        }

        return value;
    }

    /**
     * Lists the entries in link order as " -> value : variable".
     */
    @Override
    public String toString() {
        int current = head;
        int count = 0;
        String ret = "";
        while (current != -1 && count < size) {
            ret += " -> ";
            ret += values[current] + " : ";
            ret += variables.indexedVariables[variableIds[current]];
            current = nextIndices[current];
            count++;
        }
        return ret;
    }
}
